package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import java.security.MessageDigest;

/**
 * Кодировщик поля, которое sendEncoded отправляет серверу первым: SHA-256 строки в UTF-8,
 * шестнадцатеричными цифрами в нижнем регистре.
 */
public class Sha256Encoder {

    public String encode(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
