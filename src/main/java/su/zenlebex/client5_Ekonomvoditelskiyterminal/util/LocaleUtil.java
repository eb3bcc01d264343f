/*
 * Holds the interface language chosen in settings in a static field. setLocale stores it and makes
 * it the JVM default, and applyLocale pushes it into a context's resources, so applyLocale does
 * nothing until setLocale has run.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Язык интерфейса, выбранный в настройках ("locale").
 */
public class LocaleUtil {
    private static Locale locale;

    /**
     * Язык устройства, если в настройках язык не выбран.
     */
    public static String getDefaultLocale(Context context) {
        Locale current = context.getResources().getConfiguration().locale;
        // Falls back to the JVM default when the configuration has no locale, and returns only the
        // language code, such as "ru".
        return (current != null ? current : Locale.getDefault()).getLanguage();
    }

    public static void setLocale(String language) {
        // An empty code is ignored and keeps the earlier choice.
        if (StringUtils.isEmpty(language)) return;
        locale = new Locale(language);
        Locale.setDefault(locale);
    }

    /**
     * Применяет выбранный язык к ресурсам контекста.
     */
    public static void applyLocale(Context context) {
        if (locale == null) return;
        Resources resources = context.getResources();
        // Changes only the locale, on a copy of the current configuration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
