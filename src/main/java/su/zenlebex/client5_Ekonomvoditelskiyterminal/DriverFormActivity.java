/*
 * Driver registration screen that shows a web form in a WebView and connects it to the device. The
 * form URL comes from a branding string. A registration id, when given, is added as a query
 * parameter, and the device ANDROID_ID goes in the fragment. When the page asks for a file, the
 * camera is launched to write into a FileProvider temp file. Its URI goes back through the stored
 * WebView callback in onActivityResult. Links outside the form's scheme, host and port open in
 * other apps. The page can call the "Android" bridge to hand settings to SettingsActivity or to
 * reload.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Веб-форма для заполнения данных о водителе
 */
public class DriverFormActivity extends BaseActivity {
    /**
     * Both storage permissions are requested together whenever write access is missing.
     */
    private static String[] storagePermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] cameraPermissions = {
        Manifest.permission.CAMERA
    };

    /**
        Запрашивает у пользователя разрешения на запись на внешнее хранилище и использование камеры
    */
    public static void requestDriverFormPermissions(Activity activity) {
        // одним запросом: второй запрос, пока первый не отвечен, система отбрасывает
        List<String> missing = new ArrayList<>();
        // Only WRITE_EXTERNAL_STORAGE is checked, yet both storage permissions are added. Example:
        // storage granted but camera missing gives a request for CAMERA alone. If nothing is
        // missing, no request is made.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            missing.addAll(Arrays.asList(storagePermissions));
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            missing.addAll(Arrays.asList(cameraPermissions));
        }
        if (!missing.isEmpty()) {
            // A single request with code 1 carries everything missing, because the system drops a
            // second request while one is pending.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate applies locale and theme before the layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_form);
        Intent intent = getIntent();

        // Извлекается регистрационный id из экстра-данных
        registrationId = intent.getStringExtra("REGISTRATION_ID");
        // openDriverForm reads the registrationId field, so it has to run after the extra is
        // stored; a missing extra leaves it null.
        openDriverForm();
    }

    /**
     * Null means the form URL gets no registrationId query parameter.
     */
    private String registrationId = null;

    // Колбэк выбора файла из WebView и URI снимка с камеры для него
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A one-slot array holding the camera output URI; the whole array is handed to the WebView
     * callback and replaced by a new one after each use.
     */
    public Uri[] fileUris = new Uri[1];

    public void openDriverForm() {
        Log.d("skat", "open new driver form");
        String registerFormUrl = getString(R.string.branding_new_driver_url);
        // An empty branding URL shows a toast and returns before the WebView is set up or loaded.
        if (registerFormUrl.equals("")) {
            String message = getString(R.string.setup_server_first);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The fragment part is not sent to the server with the HTTP request; only scripts on the
        // page can read it.
        String fragment = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String url;
        // Example: form URL F and id "a b" give F + "?registrationId=a+b#" + ANDROID_ID, since
        // URLEncoder turns a space into "+".
        if (registrationId != null) {
            url = registerFormUrl + "?registrationId=" +
                    URLEncoder.encode(registrationId) + "#" + fragment;
        }
        else {
            url = registerFormUrl + "#" + fragment;
        }

        WebView webView = findViewById(R.id.browser_driver_form);
        // The permission request is asynchronous, so the page starts loading before the user
        // answers.
        DriverFormActivity.requestDriverFormPermissions(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The cache is bypassed so the form is always fetched from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL off the form opens through an ACTION_VIEW intent, and true stops the
                // WebView from loading it; form URLs load inside the WebView.
                if (url != null && !isFormUrl(url, registerFormUrl)) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    view.loadUrl(url);
                    return false;
                }
            }
        });

        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Сбрасываем колбэк от предыдущего вызова, если он остался
                if (DriverFormActivity.this.filePathCallback != null) {
                    DriverFormActivity.this.filePathCallback.onReceiveValue(null);
                    DriverFormActivity.this.filePathCallback = null;
                }
                DriverFormActivity.this.filePathCallback = filePathCallback;

                File photoFile = null;
                try {
                    // The photo goes to a temp file in the external cache. If the file cannot be
                    // created, the callback is dropped and false is returned.
                    photoFile = File.createTempFile("foto-webview-", ".jpg", getExternalCacheDir());
                } catch (IOException e) {
                    DriverFormActivity.this.filePathCallback = null;
                    return false;
                }

                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "su.zenlebex.client5_Ekonomvoditelskiyterminal.fileProvider", photoFile);
                fileUris[0] = photoURI;

                // The camera app gets read access to the URI and writes the photo straight into
                // the temp file.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50485760L);

                try {
                    // Code 100 is matched in onActivityResult, which hands the URI to the stored
                    // callback.
                    startActivityForResult(takePictureIntent, 100);
                    return true;
                }
                catch (ActivityNotFoundException anfe) {
                    // With no camera app, the state is reset and false is returned so the callback
                    // is no longer kept.
                    DriverFormActivity.this.filePathCallback = null;
                    DriverFormActivity.this.fileUris = new Uri[1];
                    Toast.makeText(DriverFormActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        webView.loadUrl(url);
        webView.reload();
        // The bridge is exposed to page scripts as window.Android.
        webView.addJavascriptInterface(new JsBridge(this, webView), "Android");
    }

    /**
     * Requires the URL to start with the form URL and to have the same scheme and host
     * (case-insensitive) and the same port. getPort returns -1 when no port is written, so an
     * explicit default port on one side and none on the other does not match.
     */
    private static boolean isFormUrl(String url, String formUrl) {
        if (!url.startsWith(formUrl)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(formUrl);
        String baseScheme = base.getScheme();
        String baseHost = base.getHost();
        return baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
                && baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK passes the photo URI array; any other result passes null, which the page sees
        // as a cancelled choice. The state is then cleared for the next chooser.
        if (requestCode == 100) {
            if (filePathCallback == null) return;
            filePathCallback.onReceiveValue(resultCode == RESULT_OK ? fileUris : null);
            filePathCallback = null;
            fileUris = new Uri[1];
        }
    }
    /**
     * JsBridge — "канал связи" между веб-страницей и Android-приложением
     *
     * Web: window.Android.applySettings(settings)
     * Android: открываем SettingsActivity с этими настройками и закрываем форму
     *
     * Web: window.Android.reload()
     * Android: WebView перезагружает страницу
     */
    public class JsBridge {
        Context context;
        WebView webView;

        JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        /**
         * The settings string is passed unchanged as the "driver_form_settings" extra, and the
         * form closes once SettingsActivity is started.
         */
        @JavascriptInterface
        public void applySettings(final String settings) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra("driver_form_settings", settings);
            DriverFormActivity.this.startActivity(intent);
            DriverFormActivity.this.finish();
        }

        /**
         * Bridge methods are called on a WebView background thread, while WebView methods must run
         * on the UI thread, so the reload is posted to the view.
         */
        @JavascriptInterface
        public void reload() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }
}
