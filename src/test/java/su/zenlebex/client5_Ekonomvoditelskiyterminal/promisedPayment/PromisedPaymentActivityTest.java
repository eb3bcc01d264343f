/*
 * Runs the real SkatService against a loopback ServerSocket that plays the dispatcher: it reads
 * the lines the app sends and writes back replies. PromisedPaymentActivity is bound to that same
 * service instance. Setup follows a fixed order: open the socket, store the login and port, start
 * the service, accept its connection, check its login line, reply with a session, register the
 * binder and build the activity. The tests cover the limits reply, a grant that closes the
 * activity and asks for the balance again, and a refusal whose reason is shown.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.promisedPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;

/** A promised payment asked through the service; the dispatcher (this test) grants or refuses it. */
@RunWith(RobolectricTestRunner.class)
public class PromisedPaymentActivityTest {
    private ServerSocket server;
    private Socket dispatcher;
    private BufferedReader in;
    private Writer out;
    private ServiceController<SkatService> service;
    private PromisedPaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 with a backlog of 5 on loopback; the 10-second timeouts here and on the accepted
        // socket turn a missing line into a failure instead of a hang.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login", "ivan")
                .putString("password", "pw").putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.getLocalPort())).commit();
        // Starting the service opens its connection, so the accept that follows returns that
        // socket.
        service = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        dispatcher = server.accept();
        dispatcher.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(dispatcher.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(dispatcher.getOutputStream(), StandardCharsets.UTF_8);
        // The first line the app sends must be the login with the stored credentials; the SID
        // reply that follows completes the session.
        assertTrue(in.readLine().startsWith("$LOGIN;ivan;pw"));
        send("SID;s1");
        // Makes bindService hand the activity this service's own binder, so the activity's
        // requests go out over the socket the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class),
                service.get().onBind(new Intent(app, SkatService.class)));
        activity = Robolectric.buildActivity(PromisedPaymentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        dispatcher.close();
        server.close();
    }

    private void send(String line) throws Exception {
        // Each reply ends with a newline and is flushed; otherwise it would sit in the writer's
        // buffer.
        out.write(line + "\n");
        out.flush();
    }

    /** The next command the app sends, skipping the others it sends on its own. */
    private String received(String prefix) throws Exception {
        // Skips lines until one matches the prefix. A dispatcher that gets no such line ends in
        // the socket timeout, and a closed stream ends it with an exception.
        for (String line = in.readLine(); ; line = in.readLine()) {
            if (line.startsWith(prefix)) return line;
        }
    }

    private void idleUntil(Button button, boolean enabled) throws Exception {
        // Polls up to about 5 seconds until the button's enabled state equals the wanted one.
        for (int i = 0; i < 200 && button.isEnabled() != enabled; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private Button askLimits() throws Exception {
        // The activity asks for limits as soon as it is built.
        assertEquals("$PROMISEDPAYMENTALLOWED", received("$PROMISEDPAYMENTALLOWED"));
        // A full limits reply: the 500 shows up as the default amount 500.00, and the 10 as 10.00%
        // in the error text.
        send("PROMISEDPAYMENTALLOWED;OK;500;3;True;10;True;False");
        Button button = activity.findViewById(R.id.requestPromisedPaymentButton);
        idleUntil(button, true);
        assertEquals("500.00", ((EditText) activity.findViewById(R.id.amountEditText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.errorTextView)).getText().toString().contains("10.00%"));
        return button;
    }

    @Test
    public void limitsWithTheCommissionFlagButNoCommissionFieldsCanBeUsed() throws Exception {
        received("$PROMISEDPAYMENTALLOWED");
        // The reply stops right after the flag that precedes the optional fields; the button must
        // still enable and the amount must still be filled in.
        send("PROMISEDPAYMENTALLOWED;OK;500;3;True");
        Button button = activity.findViewById(R.id.requestPromisedPaymentButton);
        idleUntil(button, true);
        assertTrue(button.isEnabled());
        assertEquals("500.00", ((EditText) activity.findViewById(R.id.amountEditText)).getText().toString());
    }

    @Test
    public void grantedPaymentAsksTheBalanceAgain() throws Exception {
        Button button = askLimits();
        ((EditText) activity.findViewById(R.id.amountEditText)).setText("200");
        ((EditText) activity.findViewById(R.id.lengthEditText)).setText("2");
        button.performClick();
        // The amount is sent with two decimals and the length with four.
        assertEquals("$PROMISEDPAYMENT;200.00;2.0000", received("$PROMISEDPAYMENT;"));
        send("PROMISEDPAYMENT;OK");
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(activity.isFinishing());
        // After a grant the activity closes and the service asks the dispatcher for the balance.
        assertEquals("$BLNC", received("$BLNC"));
    }

    @Test
    public void refusedPaymentShowsTheReason() throws Exception {
        Button button = askLimits();
        // Sends the request with the default values the limits reply filled in.
        button.performClick();
        received("$PROMISEDPAYMENT;");
        // The text after FAIL is the reason; it is shown verbatim and the activity stays open.
        send("PROMISEDPAYMENT;FAIL;Долг больше лимита");
        idleUntil(button, true);
        assertEquals("Долг больше лимита", ((TextView) activity.findViewById(R.id.errorTextView)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
