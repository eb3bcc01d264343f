/*
 * Small app-wide helpers: date formatting and parsing for the server, string resources, and the
 * application Context obtained without a caller passing one in.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Z writes the zone offset in RFC 822 form without a colon, such as +0300, and parseDate
     * expects that same pattern.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    /**
     * Дата для сервера: ISO 8601 с часовым поясом, например 2024-05-01T10:15:00+0300.
     */
    public static String formatDate(Date date) {
        if (date == null) return null;
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(date);
    }

    public static Date parseDate(String value) {
        if (StringUtils.isEmpty(value)) return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(value);
        } catch (java.text.ParseException e) {
            // Unparsable text returns null, as null or empty input does.
            return null;
        }
    }

    /**
     * Строка из ресурсов приложения, вызывается там, где контекста нет под рукой.
     */
    public static String getString(int resId) {
        // Works only while getContext finds the application.
        return getContext().getString(resId);
    }

    /**
     * Контекст приложения текущего процесса.
     */
    static Context getContext() {
        try {
            // Reflection on ActivityThread.currentApplication returns the running Application; any
            // reflective failure becomes null, which readAsset treats as no assets.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
