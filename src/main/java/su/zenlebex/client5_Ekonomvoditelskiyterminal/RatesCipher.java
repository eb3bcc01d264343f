package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифр файла тарифов "rates". Ключ берется из SkatService.ratesKey (первый параметр RTS):
 * SHA-256 от него дает 16 байт ключа AES и 16 байт вектора инициализации. Ключ живет только
 * в памяти процесса, поэтому после перезапуска процесса файл не читается и тарифы
 * запрашиваются у сервера заново ($GETRTS).
 */
public class RatesCipher {

    public static Cipher getEncryptCipher() throws GeneralSecurityException {
        return create(Cipher.ENCRYPT_MODE);
    }

    public static Cipher getDecryptCipher() throws GeneralSecurityException {
        return create(Cipher.DECRYPT_MODE);
    }

    private static Cipher create(int mode) throws GeneralSecurityException {
        // Без ключа файл нельзя ни записать, ни прочитать
        if (SkatService.ratesKey == null) {
            throw new GeneralSecurityException("rates key is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SkatService.ratesKey.getBytes(Charset.forName("UTF-8")));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }
}
