/*
 * Shows a first-run setup screen, and moves straight on to MainActivity when the stored
 * preferences already hold a login, password, server and port. Typing a code downloads a settings
 * line from a fixed web address, and scanning returns text through request 90. Both pass that text
 * to SettingsActivity as "driver_form_settings", while the manual button opens SettingsActivity
 * with a "welcome" extra. When a branding new-driver URL exists, a choice layout is shown first,
 * and StatusCheckTask asks that URL about this device's Android ID to relabel the driver form
 * button. mainOpened and exitPending carry state between lifecycle callbacks, button handlers and
 * Back presses.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    /**
     * Has a visible effect only when newDriverUrl is non-null; when true, the entrance layout
     * replaces the choice layout, and Back clears it again.
     */
    private boolean entranceMode = false;
    /**
     * Set by the first Back press outside entrance mode, so that a second press finishes the
     * screen; every setup action resets it, so a Back press after an action must be repeated.
     */
    private boolean exitPending = false;
    private RelativeLayout rootLayout = null;
    private LinearLayout entranceLayout = null;
    private LinearLayout choiceLayout = null;
    private TextView welcomeText = null;
    /**
     * Stays null when the branding resource is missing or holds "None"; null hides the choice
     * layout for good and stops any status check.
     */
    private String newDriverUrl = null;
    private String welcomeMessage = null;
    private Button scanButton = null;
    private Button codeButton = null;
    private Button driverFormButton = null;
    private Button manualButton = null;
    private Button entranceButton = null;
    /**
     * Starts empty, and StatusCheckTask sends no request for an empty ID.
     */
    private String androidId = "";
    private ImageView logoImage = null;
    private ImageView logoChoiceImage = null;
    String registrationId = null;   // Регистрационный ID водителя для получения PUSH
    private boolean mainOpened = false; // главный экран открыт и ещё не вернул результат

    /**
     * Sends the status request only while the button still shows the default label. Once a "found"
     * label is set, later resumes skip the request, but a "not found" answer keeps the default
     * label, so the check repeats on each resume.
     */
    private void checkDriverFormStatus() {
        if (newDriverUrl == null) return;
        if (!driverFormButton.getText().equals(getString(R.string.driver_form))) {
            return;
        }

        new StatusCheckTask().execute(androidId);
    }

    private void openDriverForm() {
        Log.d("skat", "Button press driver_form settings");
        exitPending = false;
        Intent intent = new Intent(this, DriverFormActivity.class);

        // The push token goes along only if Firebase returned one in onCreate.
        if (registrationId != null) intent.putExtra("REGISTRATION_ID", registrationId);

        startActivity(intent);
    }

    /**
     * When no new-driver URL exists, the entrance layout is already the only one shown, so this
     * only sets the flag.
     */
    private void openEntranceMode() {
        entranceMode = true;
        exitPending = false;
        updateViewVisibility();
    }

    private void openManualSettings() {
        Log.d("skat", "Button press manual settings");
        exitPending = false;
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("welcome", "welcome");
        startActivity(intent);
    }

    private void openQrScanner() {
        Log.d("skat", "Button press qr settings");
        exitPending = false;
        // Request code 90 is matched in onActivityResult, which forwards the scanned text to
        // SettingsActivity.
        startActivityForResult(new Intent(this, QRScannerActivity.class), 90);
    }

    private void showCodeDialog() {
        Log.d("skat", "Button press scan settings");
        exitPending = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.code);
        builder.setMessage(R.string.enter_code);
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The code is lowercased before it becomes part of the download address,
                        // so "AB12" and "ab12" fetch the same thing.
                        String code = input.getText().toString().toLowerCase();
                        Log.d("skat", "Введен код для скачивания " + code);
                        // The download runs on the AsyncTask's worker thread, and its result is
                        // handled in onPostExecute on the UI thread.
                        new CodeDownloadTask().execute(code);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Three states are possible: no URL shows only the entrance layout, a URL without entrance
     * mode shows only the choice layout, and a URL with entrance mode shows only the entrance
     * layout.
     */
    private void updateViewVisibility() {
        if (newDriverUrl == null) {
            entranceLayout.setVisibility(View.VISIBLE);
            choiceLayout.setVisibility(View.GONE);
        } else if (!entranceMode) {
            entranceLayout.setVisibility(View.GONE);
            choiceLayout.setVisibility(View.VISIBLE);
        } else {
            choiceLayout.setVisibility(View.GONE);
            entranceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MainActivity opens only if all four preferences are non-empty and it is not already open.
     * For example, login "a", server "s", port "1" and an empty password launch nothing. The
     * non-short-circuit | gives the same result as || here.
     */
    private void openMainIfConfigured() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String login = prefs.getString("login", "");
        String password = prefs.getString("password", "");
        String server = prefs.getString("mainServer", "");
        String port = prefs.getString("mainPort", "");
        boolean serverError = (login.equals(""))
                | server.equals("");
        if (!mainOpened && !(serverError | password.equals(""))
                && !port.equals("")) {
            // The flag is set before launching, so the onResume that follows onCreate does not
            // start a second MainActivity.
            mainOpened = true;
            startActivityForResult(new Intent(this, MainActivity.class), BootstrapActivity.MAIN_SCREEN_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intentResult) {
        switch(requestCode) {
            case 90: // Сканирование
                if (resultCode == RESULT_OK) {
                    // The scanner returns its text in the "data" extra.
                    String result = intentResult.getExtras().getString("data");
                    Log.d("skat", "Получен результат сканирования:" + result);
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("driver_form_settings", result);
                    startActivity(intent);
                } else {
                    Log.d("skat", "Результат сканирования отрицательный");
                }
                break;
            case BootstrapActivity.MAIN_SCREEN_CODE: // Главная
                // The flag is cleared on any result, so a later resume can open MainActivity
                // again; only RESULT_OK also closes this screen and passes OK upward.
                mainOpened = false;
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, null);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intentResult);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves entrance mode, and only outside it does the two-press exit apply.
        // There is no time limit between the two presses.
        if (entranceMode) {
            entranceMode = false;
            updateViewVisibility();
        } else {
            if (exitPending) {
                setResult(RESULT_OK, null);
                finish();
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.back_retry, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so MainActivity is started while this screen is still
        // building its views.
        openMainIfConfigured();
        setContentView(R.layout.welcome);
        rootLayout = (RelativeLayout) findViewById(R.id.welcome_root);
        choiceLayout = (LinearLayout) findViewById(R.id.welcome_choise);
        entranceLayout = (LinearLayout) findViewById(R.id.welcome_entrace);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // getIdentifier returns 0 when the branding lacks the resource, and the literal "None" is
        // also treated as absent.
        int urlResource = getResources().getIdentifier("branding_new_driver_url",
                "string", getPackageName());
        if (urlResource != 0) {
            newDriverUrl = getString(urlResource);
            if (newDriverUrl.equals("None")) newDriverUrl = null;
        }

        int welcomeTextResource = getResources().getIdentifier("branding_welcome_text",
                "string", getPackageName());
        if (welcomeTextResource != 0) {
            welcomeMessage = getString(welcomeTextResource);
            if (welcomeMessage.equals("None")) welcomeMessage = null;
        }

        scanButton = (Button) findViewById(R.id.button_settings_scan);
        codeButton = (Button) findViewById(R.id.button_settings_code);
        driverFormButton = (Button) findViewById(R.id.button_driver_form);
        manualButton = (Button) findViewById(R.id.button_settings_manual);
        entranceButton = (Button) findViewById(R.id.button_entrace);
        welcomeText = (TextView) findViewById(R.id.welcome_text);
        logoImage = (ImageView) findViewById(R.id.image_logo);
        logoChoiceImage = (ImageView) findViewById(R.id.image_logo_choise);
        try {                   // Узнаем регистрационный ID для PUSH
            registrationId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) { registrationId = null; }
        try { // Ставим логотип если они есть
            // Проверяем, есть ли фон
            int backgroundId = getResources().getIdentifier("welcome_background",
                    "drawable", getPackageName());
            // Проверяем, есть ли логотип
            int logoId = getResources().getIdentifier("logo",
                    "drawable", getPackageName());

            // Проверяем, есть ли иконка приложения
            int legacyLogoId = getResources().getIdentifier("ic_launcher",
                    "mipmap", getPackageName());

            // The "logo" drawable is tried first, then the launcher mipmap. If neither exists,
            // only the references are cleared, and the images defined in the layout stay on
            // screen.
            if (logoId == 0) {
                if (legacyLogoId != 0) {
                    logoImage.setImageResource(legacyLogoId);
                    logoChoiceImage.setImageResource(legacyLogoId);
                } else {
                    logoImage = null;
                    logoChoiceImage = null;
                }
            } else {
                logoImage.setImageResource(logoId);
                logoChoiceImage.setImageResource(logoId);
            }

            // Проверяем, есть ли фон
            if (backgroundId != 0) rootLayout.setBackgroundResource(backgroundId);
        }

        catch (Exception e) {
            logoImage = null;
            logoChoiceImage = null;
        }

        // Without branding text, the text from the layout is kept.
        if (welcomeMessage != null) welcomeText.setText(welcomeMessage);

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCodeDialog();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQrScanner();
            }
        });

        driverFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDriverForm();
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openManualSettings();
            }
        });

        entranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEntranceMode();
            }
        });
        // Layouts are set before the status request, because the request's answer only changes the
        // button label.
        updateViewVisibility();
        checkDriverFormStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking again on each resume means preferences saved while another screen was on top
        // lead straight to MainActivity.
        openMainIfConfigured();
        updateViewVisibility();
        checkDriverFormStatus();
    }

    /**
     * Only the first line of the response is used. Any exception yields "", which onPostExecute
     * shows as a load error toast instead of opening settings.
     */
    private class CodeDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... code) {
            try {
                URL url = new URL("https://codes.example/" + code[0]);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(url.openConnection().getInputStream()))) {
                    String status = reader.readLine();
                    Log.d("skat", "Скачен код с сервера " + status);
                    return status;
                }
            } catch (Exception e) {
                Log.d("skat", "Ошибка проверки обновлений");
                Log.e("skat", e.toString() + " " + e.getMessage());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            if ("".equals(status)) {
                Toast.makeText(WelcomeActivity.this, R.string.settings_load_error,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(WelcomeActivity.this,
                        SettingsActivity.class);
                intent.putExtra("driver_form_settings", status);
                startActivity(intent);
            }
        }
    }

    /**
     * Requests newDriverUrl + "/status?uid=" + the ID and expects JSON with a boolean "exist" on
     * the first line. For example, {"exist":true} sets the status label, while {"exist":false},
     * unparsable text or "" restore the default label.
     */
    private class StatusCheckTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... id) {
            try {
                String uid = id[0];
                // An empty ID returns "" without a request; parsing "" then fails in
                // onPostExecute, which restores the default label.
                if (uid.equals("")) return "";
                URL url = new URL(newDriverUrl + "/status?uid=" + uid);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(url.openConnection().getInputStream()))) {
                    String status = reader.readLine();
                    return status;
                }
            } catch (Exception e) {
                Log.d("skat", "Ошибка проверки обновлений");
                Log.e("skat", e.toString() + " " + e.getMessage());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            try {
                Log.d("skat", "Результат " + status);
                JSONObject data = new JSONObject(status);
                Boolean found = data.getBoolean("exist");
                if (found) {
                    driverFormButton.setText(getString(R.string.driver_form_status));
                } else {
                    driverFormButton.setText(getString(R.string.driver_form));
                }
            } catch (Exception e) {
                Log.e("skat", e.toString() + " " + e.getMessage());
                driverFormButton.setText(getString(R.string.driver_form));
            }
        }
    }
}
