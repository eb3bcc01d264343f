/*
 * Robolectric tests of where the launcher activity routes. On a first start the policy text shows,
 * the accept button stays disabled until the consent box is checked, and accepting opens the
 * welcome screen. When a login, a server and the accepted-privacy flag are already stored, the
 * main screen opens at once. Both tests grant the location permissions before the activity is
 * built.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {

    @Test
    public void consentThenRoutesToWelcomeWithoutLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity already has the permissions when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();

        TextView policy = activity.findViewById(R.id.license_agree_textview);
        assertTrue(policy.getText().length() > 0);
        Button accept = activity.findViewById(R.id.license_agree_accept);
        // The checkbox is what enables the button; the two assertions around it check that switch.
        assertFalse(accept.isEnabled());
        ((CheckBox) activity.findViewById(R.id.license_agree_check)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();

        // getNextStartedActivity returns the first intent the activity started, so this is the
        // screen routed to.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedLoginAndServerOpenMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Login and server go into the default shared preferences, which is where the activity
        // looks for them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login", "driver").putString("mainServer", "127.0.0.1").apply();
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class);
        // privacyAccepted lives in the activity's own preferences, getPreferences(0), not in the
        // default ones; controller.get() creates the activity without running its lifecycle, so
        // the flag is written before onCreate reads it.
        controller.get().getPreferences(0).edit().putBoolean("privacyAccepted", true).apply();
        BootstrapActivity activity = controller.setup().get();

        // With a stored login, a stored server and accepted privacy, the first screen started is
        // MainActivity, with no consent step.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
