/*
 * Runs the real SkatService under Robolectric and registers its own onBind result with the shadow
 * application, so that any bindService to SkatService gets that binder. A ServerSocket on the
 * loopback interface stands in for the dispatch server. serverSends starts the service, accepts
 * its connection, checks the login line and writes one command. One test waits for a balance line
 * to show up on MainActivity's balance view. The other registers a CommandCallback.Stub through
 * the binder and receives the parsed command.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;

/** The service's binder and callbacks, with the dispatch server played by a socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket server;
    private Socket client;
    private SkatService service;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.getLocalPort()))
                .putString("login", "driver7").putString("password", "secret").commit();
        service = Robolectric.buildService(SkatService.class).create().get();
        binder = service.onBind(new Intent(app, SkatService.class));
        // Without this, MainActivity's bindService would not reach the service built above, and
        // service2 would stay unset.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), binder);
    }

    @After
    public void tearDown() throws Exception {
        // The service is disconnected first, and then the sockets are closed.
        service.disconnect();
        if (client != null) client.close();
        server.close();
    }

    /** Starts the service, which connects; the "server" takes the login line and sends one command. */
    private void serverSends(String line) throws Exception {
        // Starting the service makes it connect to the port taken from the preferences.
        service.onStartCommand(new Intent(app, SkatService.class), 0, 1);
        client = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        // Only the command and the login field are checked, not the rest of the line.
        assertTrue(in.readLine().startsWith("$LOGIN;driver7"));
        Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
        out.write(line + "\n");
        out.flush();
    }

    @Test
    public void serverBalanceReachesTheRegisteredMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued service-connection callback that sets service2.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the screen is bound", activity.service2);

        serverSends("BLNC;150.5");

        TextView balance = (TextView) activity.findViewById(R.id.balanceStatus);
        // The line is handled off the test thread and the screen is updated through the main
        // looper, so the test sleeps and runs the looper repeatedly for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!balance.getText().toString().contains("150") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The current text is the failure message, so a timeout shows what the view held.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("150"));
    }

    @Test
    public void rawCommandReachesCommandCallback() throws Exception {
        final BlockingQueue<SkatCommand> received = new LinkedBlockingQueue<>();
        ((SkatServiceApi.SkatServiceBinder) binder).registerCommandListener(new CommandCallback.Stub() {
            @Override
            public void onCommand(SkatCommand command) {
                received.add(command);
            }
        });

        serverSends("PROMISEDPAYMENT;FAIL;limit");

        SkatCommand command = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(command);
        assertTrue(command.is("PROMISEDPAYMENT"));
        // "FAIL;limit" splits into two params, so index 1 holds "limit".
        assertEquals("limit", command.getParams().get(1));
    }
}
