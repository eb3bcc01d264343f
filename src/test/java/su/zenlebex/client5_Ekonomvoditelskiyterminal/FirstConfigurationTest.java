/*
 * Robolectric tests of the app's first configuration from the welcome screen: a code typed and
 * fetched over HTTPS, a scanned QR code, the manual settings form, the new-driver web form, and
 * stored settings going straight to the main screen. An HttpStub server serves files written into
 * a temporary folder, and the JVM proxy properties send the app's requests to it. A self-signed
 * key for codes.example, made once per JVM with keytool, becomes the default TLS context. setUp
 * installs this process-wide state and tearDown restores it, because system properties and default
 * SSL objects are shared by every test in the JVM.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import httpstub.HttpStub;

/** Welcome screen: a code, a QR code, manual input or the new-driver form configure the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstConfigurationTest {
    /**
     * A fresh folder for each test serves as the stub's document root; write puts response files
     * into it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Static, so keytool runs only for the first test and later tests reload the same keystore
     * file.
     */
    private static File keyStore; // the stand-in's key for codes.example, made once by keytool as in the README
    private HttpServer stub;
    private ServerSocket tunnel;
    /**
     * The previous TLS defaults, saved in setUp and put back in tearDown so other test classes do
     * not keep trusting the test key.
     */
    private SSLContext defaultTls;
    private SSLSocketFactory defaultHttps;
    private SharedPreferences prefs;

    /**
     * Makes or reuses a PKCS12 keystore holding one RSA key pair with a self-signed certificate
     * for codes.example, then builds a TLS context that presents that key and trusts only that
     * certificate.
     */
    private static SSLContext stubTls() throws Exception {
        if (keyStore == null) {
            keyStore = new File(Files.createTempDirectory("stubkey").toFile(), "codes.p12");
            keyStore.deleteOnExit();
            // The SAN entry matches the host name the app connects to, which HTTPS host name
            // checking requires; two days of validity cover a test run.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStore.getPath(), "-storepass", "stubpass", "-alias", "codes", "-keyalg", "RSA",
                    "-dname", "CN=codes.example", "-ext", "SAN=dns:codes.example", "-validity", "2").inheritIO().start();
            // A nonzero keytool exit fails the test here rather than later with a missing
            // keystore.
            assertEquals(0, keytool.waitFor());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stubpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom selects the platform default.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the port actually used is read back from stub.getAddress().
        stub = HttpStub.start(0, dir.getRoot());
        // forms.example is reached through the http proxy setting, codes.example through the https one
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
        // HTTPS through a proxy starts with a CONNECT request, so the https proxy port is the
        // tunnel, which passes connections on to the stub's port.
        tunnel = HttpStub.tunnel(0, stub.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        // the stand-in speaks TLS with the key, the app trusts it
        defaultTls = SSLContext.getDefault();
        defaultHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext tls = stubTls();
        SSLContext.setDefault(tls);
        // Both are set because HttpsURLConnection keeps its own default socket factory apart from
        // SSLContext.getDefault().
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // All four proxy properties are cleared so later connections in the same JVM go direct
        // again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        SSLContext.setDefault(defaultTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultHttps);
        tunnel.close();
        stub.stop(0);
    }

    /**
     * Writes a UTF-8 file under the served folder and creates its parent folders;
     * write("codes/k42", ...) answers the request for that code.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 200 times 25 ms apart, about 5 s, running the main looper's queued tasks each
     * round, because the next screen starts only after work that finishes on another thread.
     */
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
        System.clearProperty("http.proxyHost"); // the code comes over https only
        // The code's content: key=value settings separated by semicolons on the first line,
        // followed by another line.
        write("codes/k42", "login=ivan;password=s3;mainServer=taxi.local;mainPort=1050;theme=light\nrest");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.button_entrace).performClick();
        welcome.get().findViewById(R.id.button_settings_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("K42");
        // Confirming starts the download; the typed K42 is served from the file codes/k42.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The settings screen opens only after the download, hence the polling helper rather than
        // one direct read.
        Intent settings = nextStarted(welcome.get());
        assertStarts(SettingsActivity.class, settings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Login, password and theme are already stored before Save is pressed; the password is
        // read back with CredentialsHelper.readStoredPassword, the same reader the app uses.
        assertEquals("ivan", prefs.getString("login", ""));
        assertEquals("s3", CredentialsHelper.readStoredPassword(prefs));
        assertEquals("light", prefs.getString("theme", ""));
        screen.findViewById(R.id.settings_save_button).performClick();
        assertTrue(screen.isFinishing());
        // mainServer from the code is checked once Save has run.
        assertEquals("taxi.local", prefs.getString("mainServer", ""));

        // Pause and resume make the welcome screen check the stored settings again; with a full
        // set it now opens the main screen.
        welcome.pause().resume();
        assertStarts(MainActivity.class, nextStarted(welcome.get()));
    }

    /**
     * A complete stored set of login, password, server and port makes setup open the main screen,
     * and only once: a second read finds no further start.
     */
    @Test
    public void storedSettingsOpenMainOnce() {
        // commit writes at once, so the values are in place when the activity reads them during
        // setup.
        prefs.edit().putString("login", "ivan").putString("password", "s3").putString("mainServer", "taxi.local")
                .putString("mainPort", "1050").commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertStarts(MainActivity.class, shadowOf(welcome).getNextStartedActivity());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * No file exists for the code nope, so no screen opens and the settings_load_error toast
     * shows.
     */
    @Test
    public void unknownCodeStartsNothing() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_settings_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nope");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A fixed wait of about 1 s (40 rounds of 25 ms) with the looper drained, since the test
        // checks that nothing happens and has no event to poll for.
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
        // The scanner is started for a result with request code 90, which pairs its answer with
        // this request.
        assertEquals(90, scan.requestCode);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup().get();
        // handleResult receives a decoded QR result directly, without a camera, and the scanner
        // finishes with the raw text as its result.
        scanner.handleResult(new Result("login=petr;password=p;mainServer=s;mainPort=1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());

        // Hands the scanner's result code and intent back to the welcome screen as Android would;
        // the raw QR text then goes unchanged to SettingsActivity in the driver_form_settings
        // extra.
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
        // The settings screen is built from the intent the welcome screen made, as Android would
        // start it.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.settings_login_edit)).setText("anna");
        ((EditText) screen.findViewById(R.id.settings_password_edit)).setText("pw");
        ((EditText) screen.findViewById(R.id.settings_main_server_edit)).setText("10.local");
        ((Spinner) screen.findViewById(R.id.settings_theme_spinner)).setSelection(2);
        screen.findViewById(R.id.settings_save_button).performClick();

        // The port field was left empty, yet mainPort reads 1050 afterwards, and spinner position
        // 2 is saved as the value contrast.
        assertEquals("anna", prefs.getString("login", ""));
        assertEquals("pw", CredentialsHelper.readStoredPassword(prefs));
        assertEquals("1050", prefs.getString("mainPort", ""));
        assertEquals("contrast", prefs.getString("theme", ""));
        // As in the code test, resuming the welcome screen with stored settings opens the main
        // screen.
        welcome.pause().resume();
        assertStarts(MainActivity.class, nextStarted(welcome.get()));
    }

    @Test
    public void formHandsItsSettingsToSettingsScreen() throws Exception {
        // REGISTRATION_ID ends up in the form URL as registrationId=t1, followed by a fragment
        // after #.
        DriverFormActivity form = Robolectric.buildActivity(DriverFormActivity.class,
                new Intent().putExtra("REGISTRATION_ID", "t1")).setup().get();
        WebView web = form.findViewById(R.id.browser_driver_form);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://forms.example/driver?registrationId=t1#"));
        ((DriverFormActivity.JsBridge) shadowOf(web).getJavascriptInterface("Android"))
                .applySettings("login=oleg;password=o;mainServer=s;mainPort=2");
        // applySettings, called from the page's JavaScript through the Android interface, passes
        // the string to SettingsActivity unchanged and finishes the form.
        Intent settings = shadowOf(form).getNextStartedActivity();
        assertStarts(SettingsActivity.class, settings);
        assertEquals("login=oleg;password=o;mainServer=s;mainPort=2", settings.getStringExtra("driver_form_settings"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void formAsksForStorageAndCameraInOneRequest() {
        DriverFormActivity form = Robolectric.buildActivity(DriverFormActivity.class).setup().get();
        // Storage and camera permissions are asked in one request, compared in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(shadowOf(form).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void formPhotoFieldStartsTheCameraWithAContentUri() {
        DriverFormActivity form = Robolectric.buildActivity(DriverFormActivity.class).setup().get();
        WebView web = form.findViewById(R.id.browser_driver_form);
        // A one-element array lets the lambda store the chosen uris; it starts as an empty array,
        // so null afterwards shows the callback ran with null.
        Uri[][] chosen = {new Uri[0]};
        // true means the activity took over the file choice and will answer through the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null));
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo target is a content uri rather than a file path, which the camera app needs in
        // order to write to it.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // the camera closed without a photo: the form is told nothing was chosen
        shadowOf(form).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void sentFormShowsItsStatus() throws Exception {
        // The device id dev1 names the served file forms/dev1, whose presence means a form has
        // been sent.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        write("forms/dev1", "name=Oleg");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button button = welcome.findViewById(R.id.button_driver_form);
        // Polls about 5 s for the status label, since the form check is network work that finishes
        // off the main thread.
        for (int i = 0; i < 200 && !button.getText().equals(welcome.getString(R.string.driver_form_status)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(welcome.getString(R.string.driver_form_status), button.getText());
    }
}
