package su.zenlebex.client5_Ekonomvoditelskiyterminal.cabinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;

/** The web cabinet opens for the driver stored in the settings. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void cabinetShowsTheStoredDriver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login", "ivan")
                .putString("password", "pw").putString("mainServer", "127.0.0.1")
                .putString("webport", "8080").putString("locale", "ru").commit();
        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class),
                service.onBind(new Intent(app, SkatService.class)));

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8080/cabinet/?username=ivan&password=pw&lang=ru", url);
    }
}
