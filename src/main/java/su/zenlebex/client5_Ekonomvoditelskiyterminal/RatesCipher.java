package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифр файла тарифов "rates". Ключ шифра - имя пакета приложения: SHA-256 от него дает 16 байт
 * ключа AES и 16 байт вектора инициализации. Он есть у приложения до ответа сервера, поэтому после
 * перезапуска процесса файл читается, а SkatService.ratesKey (первый параметр RTS) берется из его
 * первой строки.
 */
public class RatesCipher {
    private static final String KEY = "su.zenlebex.client5_Ekonomvoditelskiyterminal";

    public static Cipher getEncryptCipher() throws GeneralSecurityException {
        return create(Cipher.ENCRYPT_MODE);
    }

    public static Cipher getDecryptCipher() throws GeneralSecurityException {
        return create(Cipher.DECRYPT_MODE);
    }

    private static Cipher create(int mode) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(Charset.forName("UTF-8")));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }
}
