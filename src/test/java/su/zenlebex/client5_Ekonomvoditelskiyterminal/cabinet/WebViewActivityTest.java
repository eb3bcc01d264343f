/*
 * Checks that WebViewActivity, bound to a real SkatService, opens the web cabinet by posting the
 * stored login and password as a form body, with only the host, port and language in the URL. A
 * Robolectric shadow of WebView records what postUrl receives in static fields. The service's
 * binder is registered with the shadow application before the activity is built, so the activity's
 * bind gets that binder.
 */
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;

/** The web cabinet opens for the driver stored in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.PostingWebView.class)
public class WebViewActivityTest {

    /** Keeps what the page was posted, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances, and the test reads the values
         * without holding one.
         */
        static String url;
        static String form;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            // Decoded as UTF-8 so the form can be compared as text.
            form = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cabinetIsPostedTheStoredDriverOutsideTheUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service created next reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login", "ivan")
                .putString("password", "p&w+1 #").putString("mainServer", "127.0.0.1")
                .putString("webport", "8080").putString("locale", "ru").commit();
        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class),
                service.onBind(new Intent(app, SkatService.class)));

        Robolectric.buildActivity(WebViewActivity.class).setup();
        // Runs the binding callback and page load queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080/cabinet/?lang=ru", PostingWebView.url);
        // Form separators in the password are percent-encoded: & becomes %26, + becomes %2B, space
        // becomes %20 and # becomes %23.
        assertEquals("username=ivan&password=p%26w%2B1%20%23", PostingWebView.form);
    }
}
