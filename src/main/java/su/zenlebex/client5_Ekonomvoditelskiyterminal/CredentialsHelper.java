package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.SharedPreferences;

/**
 * Учётные данные водителя, сохранённые в настройках.
 */
public class CredentialsHelper {

    /**
     * Пароль, сохранённый экраном настроек (настройка "password").
     */
    public static String readStoredPassword(SharedPreferences prefs) {
        return prefs.getString("password", "");
    }
}
