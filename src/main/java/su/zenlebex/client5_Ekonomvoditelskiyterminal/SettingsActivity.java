/*
 * Lets the driver view and edit the connection settings and personal choices kept in the default
 * SharedPreferences. onCreate loads the theme and locale value arrays, applies a settings string
 * from the launching intent only on a fresh start, and then fills the widgets from preferences
 * through showSettings. The Save button writes every widget back through saveSettings and closes
 * the screen. The three arrays textKeys, textDefaults and textViews are read by the same index in
 * showSettings and saveSettings, so they must keep the same length and order.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * Настройки водителя: подключение к службе (логин, пароль, сервер, порты) и его собственный выбор
 * (тема, язык, спрашивать ли логин при входе).
 *
 * Строка настроек в extra "driver_form_settings" (QR-код, код настроек, анкета водителя) - пары
 * "ключ=значение" через ";", как в команде сервера SETTINGS; ключи - имена настроек этого экрана:
 * login=ivan;password=secret;mainServer=taxi.example;mainPort=1050;webport=80
 * Прочие ключи пропускаются; asklogin - "1" или "true". Строка применяется сразу при открытии, поля
 * показывают результат, "Сохранить" записывает поля и закрывает экран.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Read by index together with textDefaults and textViews. It is also the list of plain text
     * keys that applySettings accepts, besides asklogin, theme and locale.
     */
    private static final String[] textKeys = {"login", "password", "mainServer", "mainPort",
            "reservServer", "webport"};
    /**
     * Shown when a key has never been stored: 1050 for mainPort, 80 for webport and empty for the
     * rest.
     */
    private static final String[] textDefaults = {"", "", "", "1050", "", "80"};
    private static final int[] textViews = {R.id.settings_login_edit, R.id.settings_password_edit,
            R.id.settings_main_server_edit, R.id.settings_main_port_edit,
            R.id.settings_reserv_server_edit, R.id.settings_webport_edit};

    private SharedPreferences preferences;
    private List<String> themes;
    private List<String> locales;

    /**
     * Записывает в настройки пары из строки настроек.
     */
    void applySettings(String settings) {
        // Every accepted pair goes into one editor, and a single commit at the end writes them
        // all.
        SharedPreferences.Editor editor = preferences.edit();
        for (String pair : settings.trim().split(";")) {
            // Splits at the first "=", so "password=a=b" stores "a=b".
            int eq = pair.indexOf('=');
            // Skips pieces with no "=" or with "=" as their first character, such as "foo" or
            // "=5". "mainPort=" still passes and stores an empty string.
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (key.equals("asklogin")) {
                // Any other value, such as "yes" or "0", stores false.
                editor.putBoolean(key, value.equals("1") || value.equalsIgnoreCase("true"));
            } else if (Arrays.asList(textKeys).contains(key) || key.equals("theme") || key.equals("locale")) {
                // theme and locale are stored without checking them against the arrays.
                // showSettings then falls back to the first spinner entry.
                editor.putString(key, value);
            } else {
                Log.d("skat", "Пропущена настройка " + key);
            }
        }
        editor.commit();
    }

    private void showSettings() {
        for (int i = 0; i < textKeys.length; i++) {
            ((EditText) findViewById(textViews[i])).setText(preferences.getString(textKeys[i], textDefaults[i]));
        }
        ((Spinner) findViewById(R.id.settings_theme_spinner))
                .setSelection(Math.max(0, themes.indexOf(preferences.getString("theme", "dark"))));
        ((Spinner) findViewById(R.id.settings_locale_spinner))
                .setSelection(Math.max(0, locales.indexOf(preferences.getString("locale", locales.get(0)))));
        ((CheckBox) findViewById(R.id.settings_asklogin_check)).setChecked(preferences.getBoolean("asklogin", false));
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < textKeys.length; i++) {
            // Text is trimmed, so " 1050 " is stored as "1050".
            editor.putString(textKeys[i], ((EditText) findViewById(textViews[i])).getText().toString().trim());
        }
        // The spinner position is used as an index into the values array, so the spinner entries
        // and settings_theme_values must be in the same order. The same holds for locale.
        editor.putString("theme", themes.get(((Spinner) findViewById(R.id.settings_theme_spinner)).getSelectedItemPosition()));
        editor.putString("locale", locales.get(((Spinner) findViewById(R.id.settings_locale_spinner)).getSelectedItemPosition()));
        editor.putBoolean("asklogin", ((CheckBox) findViewById(R.id.settings_asklogin_check)).isChecked());
        // commit writes synchronously, so the values are stored before finish closes the screen.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        themes = Arrays.asList(getResources().getStringArray(R.array.settings_theme_values));
        locales = Arrays.asList(getResources().getStringArray(R.array.settings_locale_values));

        String settings = getIntent().getStringExtra("driver_form_settings");
        // When the activity is recreated, savedInstanceState is non-null while the same extra is
        // still present. Skipping it then keeps the string from being written into preferences a
        // second time.
        if (savedInstanceState == null && settings != null) {
            Log.d("skat", "Применяем строку настроек");
            applySettings(settings);
        }
        // Runs after applySettings, so the fields show the values the string just set.
        showSettings();

        ((Button) findViewById(R.id.settings_save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
                finish();
            }
        });
    }
}
