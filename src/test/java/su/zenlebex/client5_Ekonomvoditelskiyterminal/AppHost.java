package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FCMessagingService;

/**
 * The app's host: creates the launcher activity as Android would and prints what its screen holds.
 * Started by the README's command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    /** Hands the app a new push token as Firebase does and prints whether the push server took it. */
    @Test
    public void pushToken() throws InterruptedException {
        Robolectric.buildService(FCMessagingService.class, new Intent(FirebaseMessagingService.NEW_TOKEN)).create()
                .startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && prefs.getBoolean("fcm_needSend", true); i++) {
            Thread.sleep(100);
        }
        System.out.println(prefs.getBoolean("fcm_needSend", true) ? "push token not taken" : "push token taken");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
