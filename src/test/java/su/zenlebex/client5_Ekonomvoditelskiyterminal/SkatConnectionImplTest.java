/*
 * Exercises SkatConnectionImpl against a ServerSocket on the loopback interface, with preferences
 * pointing the server and port at it. Commands and connection events land in one blocking queue as
 * strings: a command becomes its name plus its params list, and failures and drops become "failed"
 * and "disconnected". Each test calls doConnect first and then accepts the client, so the server
 * side reads exactly what the connection wrote. The tests cover login and the session gate on
 * sends, escaping of fields, resuming with a stored sid, numbered REQ/RES requests with callbacks,
 * and loss followed by reconnection.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;

/** The connection against a server socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SkatConnectionImplTest {

    private ServerSocket server;
    private Socket client;
    private BufferedReader in;
    private Writer out;
    private SkatConnectionImpl connection;
    /**
     * Filled from the connection's threads and drained by the test thread, so it must be a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then written into the preferences; a
        // backlog of 5 holds the connection until accept() runs.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A missing client makes accept() throw after five seconds instead of hanging the test.
        server.setSoTimeout(5000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.getLocalPort()))
                .putString("login", "driver7").putString("password", "secret").commit();
        connection = new SkatConnectionImpl(RuntimeEnvironment.getApplication());
        connection.setCommandListener(new CommandListener() {
            @Override
            public void onCommand(SkatCommand command) {
                // The params list prints in brackets, so a SID line with one field becomes
                // "SID[s42]".
                events.add(command.getName() + command.getParams());
            }
        });
        connection.setConnectionCallback(new ConnectionCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectionFailed(Exception e) {
                events.add("failed");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        connection.disconnect();
        server.close();
    }

    private void accept() throws Exception {
        client = server.accept();
        // A line the connection never writes makes readLine throw after five seconds instead of
        // blocking.
        client.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
    }

    private void serverSends(String line) throws Exception {
        out.write(line + "\n");
        out.flush();
    }

    private String nextEvent() throws InterruptedException {
        // Returns null if nothing arrives within five seconds, which makes the following
        // assertEquals fail.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void logsInAndFramesLinesBothWays() throws Exception {
        assertTrue(connection.doConnect());
        accept();
        assertEquals("$LOGIN;driver7;secret", in.readLine());
        // Sent before onSessionStarted, so it is dropped; the next line the server reads is the
        // GPS one.
        connection.send("$EARLY"); // no session yet: not sent
        serverSends("SID;s42");
        assertEquals("SID[s42]", nextEvent());
        connection.onSessionStarted();
        connection.send("$GPS;37.5;55.7;0;0");
        // sendFields adds the "$" and the separators itself, while send above takes a prefixed
        // line as it is.
        connection.sendFields("ORDER", new String[]{"7", "a;b"});
        assertEquals("$GPS;37.5;55.7;0;0", in.readLine());
        assertEquals("$ORDER;7;a\\u003Bb", in.readLine());
        serverSends("ORDST;7;2");
        // Incoming fields after the name are split on ';' into the params list, giving [7, 2].
        assertEquals("ORDST[7, 2]", nextEvent());
    }

    @Test
    public void resumesWithSidAndLogsInAgainAfterSessionError() throws Exception {
        // With a stored sid the connection opens with RESUME instead of LOGIN.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sid", "old-session").commit();
        connection.doConnect();
        accept();
        assertEquals("$RESUME;old-session", in.readLine());
        serverSends("ERR;sessionerror");
        assertEquals("ERR[sessionerror]", nextEvent());
        connection.resetSession(); // what the service does on ERR sessionerror
        // Read from the same socket, with no second accept: resetSession sends the login on the
        // open connection.
        assertEquals("$LOGIN;driver7;secret", in.readLine());
    }

    @Test
    public void repliesReachTheRequestsCallback() throws Exception {
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        ServerCallback callback = new ServerCallback() {
            @Override
            public void onResult(String tag, String error, List<String> lines) {
                replies.add(tag + "/" + error + "/" + lines);
            }
        };
        connection.sendValue("SETPROFILE", 3, callback);
        // Without a connection the callback gets the error "NotConnected" and no lines at once.
        assertEquals("SETPROFILE/NotConnected/[]", replies.poll(5, TimeUnit.SECONDS));

        connection.doConnect();
        accept();
        // Discards the login line.
        in.readLine();
        connection.onSessionStarted();
        connection.sendValue("SETPROFILE", 3, callback);
        connection.send("ORDERCHECK", new JSONObject("{\"orderId\":7}"), callback);
        // Request numbers start at 1 and rise by one per request; sendValue writes the int as
        // text, and send writes the JSON object's text.
        assertEquals("$REQ;1;SETPROFILE;3", in.readLine());
        assertEquals("$REQ;2;ORDERCHECK;{\"orderId\":7}", in.readLine());
        // Replies go out in reverse order and are matched by number; an empty error field arrives
        // as null, and the remaining fields become the lines.
        serverSends("RES;2;;ok;done");
        serverSends("RES;1;ProfileException;Profile is busy");
        assertEquals("ORDERCHECK/null/[ok, done]", replies.poll(5, TimeUnit.SECONDS));
        assertEquals("SETPROFILE/ProfileException/[Profile is busy]", replies.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll()); // replies are not commands
    }

    @Test
    public void reportsLossAndReconnects() throws Exception {
        connection.doConnect();
        accept();
        in.readLine();
        connection.onSessionStarted();
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        connection.sendValue("SETPROFILE", 1, new ServerCallback() {
            @Override
            public void onResult(String tag, String error, List<String> lines) {
                replies.add(error);
            }
        });
        // Reads the REQ so the request is pending when the socket closes.
        in.readLine();
        client.close();
        // Closing the server side ends the stream, which is reported as a drop and fails the
        // pending request with NotConnected.
        assertEquals("disconnected", nextEvent());
        assertEquals("NotConnected", replies.poll(5, TimeUnit.SECONDS));

        connection.reconnect();
        accept();
        assertEquals("$LOGIN;driver7;secret", in.readLine());
        assertNull(events.poll()); // dropping the old socket on purpose reports nothing
    }
}
