package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import httpstub.HttpStub;

/** Welcome screen: a code, a QR code, manual input or the new-driver form configure the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstConfigurationTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer stub;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        stub = HttpStub.start(0, dir.getRoot());
        // codes.example and forms.example are reached through the proxy setting
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop(0);
    }

    private void write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(25);
        }
        fail("no activity started");
        return null;
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void typedCodeAppliesItsSettingsThenOpensMain() throws Exception {
        write("codes/k42", "login=ivan;password=s3;mainServer=taxi.local;mainPort=1050;theme=light\nrest");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.button_entrace).performClick();
        welcome.get().findViewById(R.id.button_settings_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("K42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent settings = nextStarted(welcome.get());
        assertStarts(SettingsActivity.class, settings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("ivan", prefs.getString("login", ""));
        assertEquals("s3", CredentialsHelper.readStoredPassword(prefs));
        assertEquals("light", prefs.getString("theme", ""));
        screen.findViewById(R.id.settings_save_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("taxi.local", prefs.getString("mainServer", ""));

        welcome.pause().resume();
        assertStarts(MainActivity.class, nextStarted(welcome.get()));
    }

    @Test
    public void unknownCodeStartsNothing() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_settings_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nope");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        assertEquals(welcome.getString(R.string.settings_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeGoesToSettings() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_settings_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(90, scan.requestCode);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup().get();
        scanner.handleResult(new Result("login=petr;password=p;mainServer=s;mainPort=1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());

        shadowOf(welcome).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertStarts(SettingsActivity.class, settings);
        assertEquals("login=petr;password=p;mainServer=s;mainPort=1", settings.getStringExtra("driver_form_settings"));
    }

    @Test
    public void manualSettingsAreStoredAsTheAppReadsThem() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.button_settings_manual).performClick();
        Intent intent = shadowOf(welcome.get()).getNextStartedActivity();
        assertStarts(SettingsActivity.class, intent);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.settings_login_edit)).setText("anna");
        ((EditText) screen.findViewById(R.id.settings_password_edit)).setText("pw");
        ((EditText) screen.findViewById(R.id.settings_main_server_edit)).setText("10.local");
        ((Spinner) screen.findViewById(R.id.settings_theme_spinner)).setSelection(2);
        screen.findViewById(R.id.settings_save_button).performClick();

        assertEquals("anna", prefs.getString("login", ""));
        assertEquals("pw", CredentialsHelper.readStoredPassword(prefs));
        assertEquals("1050", prefs.getString("mainPort", ""));
        assertEquals("contrast", prefs.getString("theme", ""));
        welcome.pause().resume();
        assertStarts(MainActivity.class, nextStarted(welcome.get()));
    }

    @Test
    public void formHandsItsSettingsToSettingsScreen() throws Exception {
        DriverFormActivity form = Robolectric.buildActivity(DriverFormActivity.class,
                new Intent().putExtra("REGISTRATION_ID", "t1")).setup().get();
        WebView web = form.findViewById(R.id.browser_driver_form);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://forms.example/driver?registrationId=t1#"));
        ((DriverFormActivity.JsBridge) shadowOf(web).getJavascriptInterface("Android"))
                .applySettings("login=oleg;password=o;mainServer=s;mainPort=2");
        Intent settings = shadowOf(form).getNextStartedActivity();
        assertStarts(SettingsActivity.class, settings);
        assertEquals("login=oleg;password=o;mainServer=s;mainPort=2", settings.getStringExtra("driver_form_settings"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void formPhotoFieldStartsTheCameraWithAContentUri() {
        DriverFormActivity form = Robolectric.buildActivity(DriverFormActivity.class).setup().get();
        WebView web = form.findViewById(R.id.browser_driver_form);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null));
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    @Test
    public void sentFormShowsItsStatus() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        write("forms/dev1", "name=Oleg");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button button = welcome.findViewById(R.id.button_driver_form);
        for (int i = 0; i < 200 && !button.getText().equals(welcome.getString(R.string.driver_form_status)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(welcome.getString(R.string.driver_form_status), button.getText());
    }
}
