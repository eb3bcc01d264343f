/*
 * Base screen that connects to SkatService and reads settings from the default shared preferences,
 * falling back to the service where a value is missing. bindToService starts the connection. The
 * callback stores the binder in `service` and then calls the onServiceBound hook. finish and
 * onDestroy both release the connection. The other helpers (login, password, main server, web URL,
 * theme) all read the default preferences. onCreate applies the saved locale and theme before
 * super.onCreate, so subclasses must call super.onCreate before building views.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.TopCropImageView;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.LocaleUtil;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class BaseActivity extends Activity {

    /**
     * Ссылка на сервис службы.
     */
    protected SkatServiceApi service;

    /**
     * Флаг состояния службы в процессе подключения.
     */
    protected boolean binding;

    /**
     * Обработчик подключения.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("BaseActivity", "Подключен к сервису скат");
            // The cast only succeeds if the service's binder implements SkatServiceApi; any other
            // binder throws ClassCastException here.
            service = (SkatServiceApi) binder;
            binding = false;
            // The hook runs after `service` is set, so subclasses can call the service from it.
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("BaseActivity", "Отключен от сервиса скат");
            service = null;
            binding = false;
            onServiceUnbound();
        }
    };

    /**
     * Empty hooks for subclasses to override; the connection callbacks call them on the main
     * thread.
     */
    protected void onServiceBound() {}

    protected void onServiceUnbound() {}

    /**
     * If "asklogin" is true, the stored password is ignored and the value starts empty. A
     * connected service then supplies element 1 of its credentials list. If the remote call fails,
     * the preference value is returned as it is.
     */
    protected String getPassword() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String password = p.getBoolean("asklogin", false)
                ? ""
                : CredentialsHelper.readStoredPassword(p);
        if (service != null && StringUtils.isEmpty(password)) {
            try {
                password = service.getCredentials().get(1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return password;
    }

    /**
     * Same rule as getPassword, but it reads the "login" key and takes element 0 of the service's
     * credentials list.
     */
    protected String getLogin() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String login = p.getBoolean("asklogin", false) ? "" : p.getString("login", "");
        if (service != null && StringUtils.isEmpty(login)) {
            try {
                login = service.getCredentials().get(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return login;
    }

    /**
     * Получить основной сервер.
     * 
     * @return экземпляр сервера, указанный в настройках.
     */
    public Server getMainServer() {
        // With no connection, `service` is null and the NullPointerException is caught. A
        // RemoteException is also caught. In both cases the server is built from the preferences
        // instead.
        try {
            return service.getMainServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.w("BaseActivity", "Not connected to service, getting server from preferences");
        }
        return Server.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    }

    protected int getThemeResource() {
        // Only "contrast" and "light" pick their own style; "dark" (the default) and any unknown
        // value map to SkatTheme_Default.
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "dark");
        switch (theme) {
            case "contrast":
                return R.style.SkatTheme_Contrast;
            case "light":
                return R.style.SkatTheme_Light;
        }
        return R.style.SkatTheme_Default;
    }

    @Override
    public void finish() {
        // Unbinding before super.finish releases the service connection as soon as the screen is
        // closed, not only when it is destroyed.
        unbindFromService();
        super.finish();
    }

    /**
     * Получить адрес веб-сервера.
     */
    public String getWebUrl() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        return String.format("http://%s:%s", getMainServer().getHost(), p.getString("webport", "80"));
    }

    public void restartActivity() {
        Intent intent = getIntent();
        // The same intent is reused, so the new instance gets the same extras; finish also unbinds
        // the old instance from the service.
        finish();
        startActivity(intent);
    }

    /**
     * Подключиться к сервису службы.
     */
    public void bindToService() {
        // The flag is set before bindService so an unbind that comes before the callback still
        // releases the pending connection. BIND_AUTO_CREATE starts the service if it is not
        // running.
        binding = true;
        bindService(new Intent(this, SkatService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Отключиться от сервиса службы.
     */
    public void unbindFromService() {
        // связь держится и пока подключение ещё не пришло
        if (service != null || binding) {
            try {
                // finish and then onDestroy both get here, and `service` stays non-null after
                // unbinding. The second unbindService therefore throws IllegalArgumentException,
                // which is ignored.
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignore) {
            }
        }
        // Only the pending flag is cleared; `service` keeps its reference until
        // onServiceDisconnected clears it.
        binding = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        String applicationLocale;

        SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // An explicit "locale" setting wins; otherwise LocaleUtil's default for this context is
        // used.
        applicationLocale = prefSettings.getString("locale", LocaleUtil.getDefaultLocale(this));
        LocaleUtil.setLocale(applicationLocale);
        LocaleUtil.applyLocale(this);
        // The theme must be set before super.onCreate and any setContentView, or views are
        // inflated with the manifest theme.
        setTheme(getThemeResource());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        unbindFromService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // подставляем обои с нужным фоновым изображением
        try {
            // Layouts without this view return null and are skipped. Any exception while loading
            // the drawable is printed so resuming still goes on.
            TopCropImageView backgroundImageView = findViewById(R.id.backgroundImageView);
            if (backgroundImageView != null) {
                // Only the light theme gets the light wallpaper; dark and contrast both use the
                // regular steering image.
                Drawable background = getThemeResource() != R.style.SkatTheme_Light
                        ? getResources().getDrawable(R.drawable.background_steering)
                        : getResources().getDrawable(R.drawable.background_steering_light);
                backgroundImageView.setImageDrawable(background);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
