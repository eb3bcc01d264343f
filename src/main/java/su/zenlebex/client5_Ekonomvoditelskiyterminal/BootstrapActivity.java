/*
 * Launcher-style screen that decides where the user goes next. On Android O and later, onCreate
 * registers the notification channels the app posts to. Each onResume runs a chain of checks.
 * First, a screen that came back from MainActivity with OK closes this one. Next, the privacy
 * consent must be stored, and if it is not, the consent layout is shown. Then the permissions
 * listed in PermissionDialog must all be granted. Last, WelcomeActivity or MainActivity is opened
 * for a result, and onActivityResult decides whether this screen closes.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Стартовая активность. Задача - проверить права, проверить, пройдена ли регистрация, открыть следующий экран.
 *
 */
public class BootstrapActivity extends BaseActivity {
    /**
     * Set only when checkPermissions finds every permission granted; once true, later resumes skip
     * the check and open the next screen directly.
     */
    public boolean permissionsGranted = false;

    /**
     * onActivityResult runs before onResume, so the flag set there is seen by the very next
     * onResume, which then finishes.
     */
    private boolean returnedFromMain = false;

    /**
     * Request codes used to tell the main screen's result from the registration screen's.
     */
    static final int MAIN_SCREEN_CODE = 100;
    static final int REGISTRATION_SCREEN_CODE = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Main screen OK defers finishing to onResume, while registration OK finishes at once. Any
        // other result leaves both untouched, so the next onResume runs the whole chain again and
        // reopens a screen.
        if (requestCode == MAIN_SCREEN_CODE && resultCode == RESULT_OK) {
            returnedFromMain = true;
        }
        if (requestCode == REGISTRATION_SCREEN_CODE && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26, so older systems skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // создаем каналы для разных видов нотификаций
            NotificationChannels.createChannelWithImportance(this,
                "SKAT",
                getString(R.string.channel_skat_name),
                getString(R.string.channel_skat_description),
                NotificationManager.IMPORTANCE_LOW
            );
            NotificationChannels.createChannel(this,
                "ADS",
                getString(R.string.channel_ads_name),
                getString(R.string.channel_ads_description));
            // Chat and order channel with high importance and its own sound, given as an
            // android.resource URI inside this package.
            NotificationChannels.createChannelWithSound(this,
                "CHAT_ORDER",
                getString(R.string.channel_chat_order_name),
                getString(R.string.channel_chat_order_description),
                NotificationManager.IMPORTANCE_HIGH,
                Uri.parse("android.resource://" + getPackageName() + "/2131623939"),
                true
            );
            NotificationChannels.createChannelWithImportance(this,
                    "PUSH",
                    getString(R.string.channel_push),
                    getString(R.string.channel_push_description),
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationChannels.createChannelWithImportance(this,
                    "PRE_ORDER",
                    getString(R.string.channel_pre_order),
                    getString(R.string.channel_pre_order_description),
                    NotificationManager.IMPORTANCE_HIGH
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked before anything else so a user returning from the main screen does not see it
        // opened again.
        if (returnedFromMain) {
            finish();
            return;
        }

        // When consent is missing, the consent layout is now shown and the flow stops. The accept
        // button carries it on.
        if (!checkPrivacyAccepted()) {return;}

        if (permissionsGranted) {
            openNextScreen();
        } else {
            checkPermissions();
        }
    }

    public void openNextScreen() {
        // Both keys default to empty, so a fresh install with no settings always goes to
        // WelcomeActivity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String login = prefs.getString("login", "");
        String server = prefs.getString("mainServer", "");
        boolean notRegistered = login.equals("");
        // Example: login "driver1" with an empty "mainServer" still opens WelcomeActivity; only
        // when both are non-empty does MainActivity open.
        if (server.equals("") | notRegistered) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivityForResult(intent, REGISTRATION_SCREEN_CODE);
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivityForResult(intent, MAIN_SCREEN_CODE);
        }
    }

    /**
     * Проверяет, согласился ли пользователь с политикой конфиденциальности.
     * Если не согласился, то открывает экран для согласия с ней.
     * @return <code>true</code> - согласие дано,
     *         <code>false</code> - согласие еще не дано, идет открытие экрана согласия.
     */
    protected boolean checkPrivacyAccepted() {
        // Activity-private preferences, a file separate from the default preferences the other
        // screens read, so the consent flag lives only here.
        final SharedPreferences privacy = getPreferences(Context.MODE_PRIVATE);

        if (Boolean.valueOf(privacy.getBoolean("privacyAccepted", false))) {return true;}

        setContentView(R.layout.bootstrap);

        // The file is picked by the system language, e.g. "ru" reads privacy-policy.ru. If that
        // read returns null, the English file is used instead.
        String documentText = StringUtils.readAsset(
                String.format("assets/templates/documents/privacy-policy.%s", Locale.getDefault().getLanguage()),
                new HashMap<>());
        if (documentText == null) {
            documentText = StringUtils.readAsset("assets/templates/documents/privacy-policy.en", new HashMap<>());
        }
        final TextView text = findViewById(R.id.license_agree_textview);
        final Button acceptButton = findViewById(R.id.license_agree_accept);
        // Accepting stores the flag asynchronously with apply and goes straight to the permission
        // check, without waiting for another onResume.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy.edit().putBoolean("privacyAccepted", true).apply();
                checkPermissions();
            }
        });
        Button rejectButton = findViewById(R.id.license_agree_reject);
        // Rejecting closes the screen, and the consent flag stays unset, so the next launch shows
        // the document again.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text.setText(Html.fromHtml(documentText));
        CheckBox check = findViewById(R.id.license_agree_check);
        // The accept button follows the checkbox, enabled only while it is checked.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {acceptButton.setEnabled(true);}
                else {acceptButton.setEnabled(false);}
            }
        });

        return false;
    }

    /**
     * Проверяет, требуются ли разрешения от пользователя. Если требуется - открывает диалоговое окно,
     * иначе открывает следующий экран.
     */
    private void checkPermissions() {
        // Если хотя бы одно разрешение не получено, отобразить соответствующий диалог.
        boolean allPermissionsGranted = true;
        for (String permission : PermissionDialog.permissions) {
            // Because of &&, checkSelfPermission is no longer called once one permission is
            // missing; any missing permission makes the result false.
            allPermissionsGranted = allPermissionsGranted && ContextCompat.checkSelfPermission(
                    this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allPermissionsGranted) {
            permissionsGranted = true;
            openNextScreen();
        } else {
            // When something is missing, the dialog is shown and openNextScreen is not called
            // here.
            PermissionDialog permissionDialog = new PermissionDialog(this);
            permissionDialog.show();
        }
    }
}
