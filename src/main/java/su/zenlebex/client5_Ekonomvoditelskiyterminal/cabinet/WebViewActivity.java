/*
 * Opens the driver cabinet web page in a WebView and signs in by POSTing the login and password.
 * onCreate loads the preferences and binds to the service. Once bound, onServiceBound takes the
 * credentials from the service, falling back to stored values, loads the page and unbinds.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.cabinet;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.BaseActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.CredentialsHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.LocaleUtil;

/**
 * Открывает web-версию кабинета водителя с данными входа из сервиса.
 */

public class WebViewActivity extends BaseActivity {
    /**
     * Assigned in onCreate before bindToService, so it is ready when the asynchronous
     * onServiceBound runs.
     */
    SharedPreferences prefs;

    @SuppressLint("SetJavaScriptEnabled")
    private void loadCabinet(String login, String password) {
        final WebView webView = findViewById(R.id.webView);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new CabinetWebChromeClient());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setBackgroundColor(getResources().getColor(R.color.mainBackground));

        String url = String.format("%s/cabinet/?lang=%s",
            getWebUrl(),
            prefs.getString("locale", LocaleUtil.getDefaultLocale(this))
        );
        // логин и пароль уходят телом POST-запроса, а не в адресе
        String form = "username=" + Uri.encode(login) + "&password=" + Uri.encode(password);
        Log.d("skat", url);
        webView.postUrl(url, form.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void onServiceBound() {
        String login;
        String password;
        try {
            List<String> credentials = service.getCredentials();
            login = credentials.get(0);
            password = credentials.get(1);
            // Only an empty service password is replaced by the stored one; the service login is
            // kept even when empty.
            if (password == null || password.isEmpty()) password = CredentialsHelper.readStoredPassword(prefs);
        } catch (RemoteException e) {
            e.printStackTrace();
            // If the service call fails, both values come from preferences instead.
            login = prefs.getString("login","");
            password = CredentialsHelper.readStoredPassword(prefs);
        }
        loadCabinet(login, password);

        // The service is needed only for the credentials, so the binding is released once the page
        // request has started.
        unbindFromService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bindToService();
    }
}
