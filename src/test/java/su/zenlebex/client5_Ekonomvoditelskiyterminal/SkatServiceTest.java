/*
 * Robolectric tests that build SkatService through its Android lifecycle and drive it with server
 * lines. Each line is parsed with SkatCommand.parse and passed straight to the listener the
 * service set on a FakeConnection. setUp puts the fake in after create and before startCommand, so
 * the command listener and connection callback the tests use are set on it. Results are read from
 * the lines the fake recorded as sent, from the service's fields, preferences and database, and
 * from the events list. That list is filled by a proxy ClientCallback registered on every test.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.app.RemoteInput;

import com.github.zafarkhaja.semver.Version;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;

/** The service started as Android starts it, fed server commands through its own dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {

    /** Stands in for the socket: records what the service sends; doConnect always fails. */
    static class FakeConnection implements SkatConnection {
        /**
         * Synchronized because the service can send from a thread other than the test's, as when a
         * command arrives on a separate reader thread.
         */
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Set by the service; command() calls it directly in place of a socket reader.
         */
        CommandListener listener;
        /**
         * Set by the service; the reconnect test calls onConnected on it to stand for a successful
         * connection.
         */
        ConnectionCallback callback;
        /**
         * Counts connection attempts; volatile because the connecting thread increments it while
         * the test thread reads it in assertNextAttemptAfter.
         */
        volatile int connects;

        /**
         * Returning false makes every attempt fail, which is what lets the reconnect test measure
         * the delays between attempts.
         */
        public boolean doConnect() { connects++; return false; }
        public void disconnect() {}
        public void reconnect() {}
        public void send(String command) { sent.add(command); }
        public void send(String tag, JSONObject data, ServerCallback cb) {}
        public void sendValue(String tag, int value, ServerCallback cb) {}
        public void sendFields(String name, String[] fields) {}
        public void setCommandListener(CommandListener l) { listener = l; }
        public void setConnectionCallback(ConnectionCallback c) { callback = c; }
        public void onSessionStarted() {}
        public boolean isSecure() { return false; }
        public void resetSession() {}
        public boolean hasConnectionSettings() { return true; }
    }

    private SkatService service;
    private FakeConnection connection;
    /**
     * Each entry is one callback as "method[args]"; tests look entries up by exact string.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        ServiceController<SkatService> controller = Robolectric.buildService(SkatService.class).create();
        service = controller.get();
        connection = new FakeConnection();
        // Replaced before startCommand, so the listener and callback the service sets on its
        // connection end up on the fake.
        service.connection = connection;
        controller.startCommand(0, 1);
        // Tests later cast the same binder to SkatServiceApi to call the driver's actions.
        assertNotNull(service.onBind(new Intent()));
        service.listeners.register(recorder());
    }

    @After
    public void tearDown() throws Exception {
        // The database is one per process: the next test class must not see these orders.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    /** A ClientCallback that writes down every event as "name[args]". */
    private ClientCallback recorder() {
        // asBinder returns this same Binder on every call, which gives the client a stable
        // identity for registering and unregistering.
        final Binder binder = new Binder();
        return (ClientCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClientCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        // Object methods also go through the proxy, so they are answered here and
                        // never show up as events; equality is by identity.
                        if (m.getName().equals("asBinder")) return binder;
                        if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (m.getName().equals("equals")) return proxy == a[0];
                        if (m.getName().equals("toString")) return "recorder";
                        // Arguments print through Arrays.toString: onRegionInfo(5, 3, 4) gives
                        // "onRegionInfo[5, 3, 4]", and a call with no arguments gives "onUnban[]".
                        events.add(m.getName() + (a == null ? "[]" : Arrays.toString(a)));
                        return null;
                    }
                });
    }

    /** A ClientCallback of a client that has died: every event throws. */
    private ClientCallback dead() {
        final Binder binder = new Binder();
        return (ClientCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClientCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] a) throws RemoteException {
                        if (m.getName().equals("asBinder")) return binder;
                        if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (m.getName().equals("equals")) return proxy == a[0];
                        if (m.getName().equals("toString")) return "dead";
                        // Fails on every event, as a call into a client process that has died
                        // does.
                        throw new RemoteException("dead");
                    }
                });
    }

    private void command(String line) throws Exception {
        // Delivers the command synchronously on the calling thread, so its effects can be checked
        // on the next line.
        connection.listener.onCommand(SkatCommand.parse(line));
    }

    @Test
    public void ownTripRunOfflineIsKeptUntilTheServerTakesIt() throws Exception {
        // Stores rate 1 under key k1, so startTaxometer(1) has a rate to charge by.
        command("RTS;k1;{\"id\":1,\"name\":\"Город\",\"price\":50,\"km_price\":20}");
        SkatServiceApi binder = (SkatServiceApi) service.onBind(new Intent());
        binder.startTaxometer(1);
        binder.stopTaxometer();
        // A trip started, stopped and closed with no server order behind it is saved as the
        // driver's own order, not yet registered.
        binder.closeOrder();
        assertEquals(1, service.database.orders.findUnregisteredSelfOrders().size());
        // a device whose locale writes a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            // Opening a session is what sends the stored own orders, so this is the point where
            // the decimal separator matters.
            command("SID;s7");
        } finally {
            Locale.setDefault(locale);
        }
        boolean sent = false;
        // The pattern requires a dot and exactly two decimals after the second field, so a fare
        // formatted with the Russian locale's comma would not match.
        for (String line : connection.sent) sent |= line.matches("\\$DORDS;\\d+\\|\\d+\\.\\d\\d\\|.*");
        assertTrue(sent);
        // The server's acknowledgement removes the registered orders from storage.
        command("DORDSOK");
        assertEquals(0, service.database.orders.findUnregisteredSelfOrders().size());
    }

    @Test
    public void refusedFollowUpOrderIsNotKept() throws Exception {
        command("RTS;k1;{\"id\":1,\"name\":\"Город\",\"price\":50,\"km_price\":20}");
        SkatServiceApi binder = (SkatServiceApi) service.onBind(new Intent());
        binder.startTaxometer(1);
        // Arrives while the taxometer is running, so it is handled as a follow-up order offer.
        command("ORDONRUNJSON;{\"orderId\":81}");
        // 82 comes while the card shows 81: the card skips it, and the refusal is 81's
        command("ORDONRUNJSON;{\"orderId\":82}");
        assertNotNull(service.database.orders.findOrder(81));
        binder.rejectFollowingOrder();
        // The refusal names order 81 with reason MANUAL, and order 81 is deleted from storage
        // while 82 stays.
        assertTrue(connection.sent.contains("$RJCT;81;MANUAL"));
        assertNull(service.database.orders.findOrder(81));
        assertNotNull(service.database.orders.findOrder(82));
        // once a card is taken, the next card's refusal is its own
        command("ORDONRUNJSON;{\"orderId\":83}");
        // Accepting sends $CFRM for 83, and after that 84's refusal names 84 itself.
        binder.acceptFollowingOrder(83, null);
        command("ORDONRUNJSON;{\"orderId\":84}");
        binder.rejectFollowingOrder();
        assertTrue(connection.sent.containsAll(Arrays.asList("$CFRM;83", "$RJCT;84;MANUAL")));
    }

    @Test
    public void bookingChangeIsStored() throws Exception {
        // Stores booking 601 with the address in the last field; binding it makes the update below
        // apply to the stored order.
        command("RESORD;601;12:30;x;Город;Ленина, 1");
        ((SkatServiceApi) service.onBind(new Intent())).bindPreorder(601);
        // Same field layout as RESORD; only the address changes, and the stored source address is
        // updated to it.
        command("UPDRESORD;601;12:30;x;Город;Мира, 5");
        assertEquals("Мира, 5", service.database.orders.findOrder(601).getSource().getAddress());
    }

    @Test
    public void startedServiceOpensSessionOnSid() throws Exception {
        // The state is 1 after startCommand; the SID below moves it to 2 and reports that to
        // clients.
        assertEquals(1, service.connectionState);
        assertNotNull(connection.callback);
        // The version string is parsed as semver, and the features list answers hasFeature.
        command("SERVERINFO;{\"version\":\"2.1.0\",\"features\":[\"cmd.dordsjson\"]}");
        command("SID;s42");
        assertEquals(Version.valueOf("2.1.0"), service.serverVersion);
        assertTrue(service.hasFeature("cmd.dordsjson"));
        assertEquals(2, service.connectionState);
        // The session id from SID is kept in preferences under "sid".
        assertEquals("s42", service.preferences.getString("sid", ""));
        assertTrue(events.contains("onConnectionStateChanged[2]"));
        // Opening the session also asks the server for regions, balance, extras and polygons.
        assertTrue(connection.sent.containsAll(Arrays.asList("$RGNS", "$BLNC", "$GETEXTRAS", "$GETPOLYGONS")));
    }

    @Test
    public void orderOfferStatusesAndCancellation() throws Exception {
        // An offer with no current order becomes current, is acknowledged with $RCV, and is
        // announced to clients.
        command("ORDJSON;{\"orderId\":77,\"status\":5}");
        assertEquals(Integer.valueOf(77), service.orderState.getOrderId());
        assertTrue(connection.sent.contains("$RCV;77"));
        assertTrue(events.get(events.size() - 1).startsWith("onCurrentOrderSet"));
        command("ORDJSON;{\"orderId\":78,\"status\":5}");
        // A second offer while 77 is current is refused with reason BUSY and leaves 77 current.
        assertTrue(connection.sent.contains("$RJCT;78;BUSY"));
        assertEquals(Integer.valueOf(77), service.orderState.getOrderId());
        // The 3 is passed on to clients as is; the confirmation sets the order's status to 2 and
        // the countdown to 180.
        command("CFRM;77;3");
        assertTrue(events.contains("onOrderConfirmed[3]"));
        assertEquals(Integer.valueOf(2), service.orderState.current.getStatus());
        assertEquals(180, service.orderState.countdown);
        command("ORDST;77;11");
        assertTrue(events.contains("onOrderStatusChanged[11]"));
        // Status 95 removes the order from memory and from the database, and clients get
        // onOrderRemoved(95).
        command("ORDST;77;95");
        assertNull(service.orderState.current);
        assertNull(service.database.orders.findOrder(77));
        assertTrue(events.contains("onOrderRemoved[95]"));
    }

    @Test
    public void currentOrderSurvivesServiceRestart() throws Exception {
        command("ORDJSON;{\"orderId\":77,\"status\":5}");
        command("CFRM;77;3");
        // A killed process gets no onDestroy: a new service must find what the commands saved.
        SkatService restarted = Robolectric.buildService(SkatService.class).create().get();
        assertEquals(Integer.valueOf(77), restarted.orderState.getOrderId());
        assertEquals(Integer.valueOf(2), restarted.orderState.current.getStatus());
        assertEquals(180, restarted.orderState.countdown);
    }

    @Test
    public void storedRatesAreLoadedOnRestartBeforeTheServerAnswers() throws Exception {
        command("RTS;k1;{\"id\":1,\"name\":\"Город\",\"km_price\":20}");
        // A new process starts without the rates key in memory.
        SkatService.ratesKey = null;
        SkatService restarted = Robolectric.buildService(SkatService.class).create().get();
        assertEquals("Город", restarted.taxometer.findRate(1).getName());
        assertEquals("k1", SkatService.ratesKey);
        // The stored rates and key are restored from storage, so no request for rates is made.
        assertFalse(restarted.ratesRequested);
    }

    @Test
    public void chatReplyAndPushedMessageReachChatListeners() throws Exception {
        final List<String> chat = new ArrayList<>();
        service.chatCallbacks.register(new ChatCallback.ChatListener() {
            public void onChannelUpdated(String orderId, ChatChannel channel) {}
            public void onMessageReceived(String orderId, ChatMessage message) { chat.add(orderId); }
        });
        command("SID;s1");
        // Built the way a notification's reply action delivers it: the order id as an int extra
        // and the typed text as a RemoteInput result under KEY_REPLY.
        Intent reply = new Intent("chat.reply").putExtra(ChatManager.EXTRA_ORDER_ID, 77);
        Bundle text = new Bundle();
        text.putCharSequence(ChatManager.KEY_REPLY, "Выхожу");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ChatManager.KEY_REPLY).build()},
                reply, text);
        // Handed to onStartCommand directly, as Android would pass a started-service intent.
        service.onStartCommand(reply, 0, 2);
        boolean sent = false;
        for (String line : connection.sent) sent |= line.startsWith("$CHATMSG;") && line.contains("Выхожу");
        assertTrue(sent);
        // The order id reaches chat listeners as the string "77", even though it was an int extra.
        assertEquals(Arrays.asList("77"), chat);

        // a dispatcher's message from a chat push reaches the order's chat
        service.onStartCommand(new Intent("chat.message").putExtra("channel", "{\"key\":\"c1\"}")
                .putExtra("message", "{\"key\":\"m1\",\"order\":78,\"text\":\"Жду\"}"), 0, 3);
        assertEquals(Arrays.asList("77", "78"), chat);
    }

    @Test
    public void userDataWithoutCityOrServiceDropsTheirTopics() throws Exception {
        // A city and a service id store topic keys; the same command with both fields empty clears
        // cityId and removes both keys.
        command("USR_CODE;c1;5;7");
        assertTrue(service.preferences.contains("topic_city"));
        command("USR_CODE;c1;;");
        assertNull(service.currentUser.cityId);
        assertFalse(service.preferences.contains("topic_city"));
        assertFalse(service.preferences.contains("topic_service"));
    }

    @Test
    public void failedCheckIsShownFromTheConnectionThread() throws Exception {
        // Runs the command off the main thread, as a socket reader would; the toast has to be
        // posted to the main looper.
        Thread reader = new Thread(() -> {
            try {
                command("ORDERCHECK;77;FAIL;x");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        reader.join();
        // Runs the posted toast before the check; without this the latest toast would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.check_register_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deadClientDoesNotStopTheRemovalNorLaterEvents() throws Exception {
        // Gives rejectOrder a current order to remove.
        command("ORDJSON;{\"orderId\":77,\"status\":5}");
        ClientCallback dead = dead();
        service.listeners.register(dead);
        // Cleared so only events caused by the rejection are counted below.
        events.clear();
        ((SkatServiceApi) service.onBind(new Intent())).rejectOrder();
        assertTrue(events.contains("onOrderRemoved[0]"));
        // Counts of zero and a null third argument, printed as Arrays.toString gives them.
        assertTrue(events.contains("onOrderCountsChanged[0, 0, null]"));
        service.listeners.unregister(dead);
        // After the dead client is unregistered, a later event still reaches the recorder.
        command("BLNC;1");
        assertTrue(events.contains("onBalanceChanged[1]"));
    }

    @Test
    public void balanceIsKeptAsSentAndAnnounced() throws Exception {
        // The balance is kept as the string sent, so "150.50" keeps its trailing zero.
        command("BLNC;150.50");
        assertEquals("150.50", service.balance);
        assertTrue(events.contains("onBalanceChanged[150.50]"));
    }

    @Test
    public void banShowsReasonsAndUnbanClearsThem() throws Exception {
        command("SID;s1");
        ServiceHelper.start(service);
        // The JSON part carries the ban reasons; a balance reason shows as the ban_by_balance text
        // plus ": -10", joined to the server's message by a newline.
        command("ERR;youban;Доступ закрыт;{\"balance\":\"-10\"}");
        assertTrue(service.banned);
        String reason = service.getString(R.string.ban_by_balance) + ": -10";
        assertTrue(events.contains("onServerMessage[Доступ закрыт\n" + reason + "]"));
        command("BAN;30");
        assertTrue(events.contains("onBan[30]"));
        // UNBAN puts the notification back to the connected text, clears the banned flag and the
        // reasons, and tells clients.
        command("UNBAN");
        assertEquals(service.getString(R.string.service_notification_connected), notificationText());
        assertFalse(service.banned);
        assertTrue(service.getBanReasons().isEmpty());
        assertTrue(events.contains("onUnban[]"));
    }

    @Test
    public void settingsGoToPreferences() throws Exception {
        // Values of "1" read back as true booleans, gps_interval stays the string "15", and the
        // "broken" entry without '=' does not stop the others from being applied.
        command("SETTINGS;cfrmTime=1;gps_interval=15;new_resord_protocol=1;cabinet_enabled=1;broken");
        assertTrue(service.preferences.getBoolean("cfrmTime", false));
        assertEquals("15", service.preferences.getString("gps_interval", ""));
        assertTrue(service.newResordProtocol);
        assertTrue(events.contains("onSettingsChanged[]"));
        command("SETTINGS;new_resord_protocol=0");
        // cabinet_enabled is missing from the second list and is removed from preferences.
        assertFalse(service.preferences.contains("cabinet_enabled"));
        assertFalse(service.newResordProtocol);
    }

    @Test
    public void regionsCountsAndQueue() throws Exception {
        command("SID;s1");
        ServiceHelper.start(service);
        // "5,Центр" is stored under the given id 5; the bare "Север", second in the list, is
        // stored under 2.
        command("RGNSLST;5,Центр;Север");
        assertEquals("Центр", service.regionsById.get(5).name);
        assertEquals("Север", service.regionsById.get(2).name);
        command("RGN;5;3;4");
        assertTrue(events.contains("onRegionInfo[5, 3, 4]"));
        command("F;5;6");
        assertEquals(Integer.valueOf(6), service.regionsById.get(5).getFreeOrderCount());
        assertTrue(events.contains("onFreeOrderCountChanged[5, 6]"));
        // Information for region 9, which is not in the list, is not passed on to clients.
        command("RGN;9;1;1");
        assertFalse(events.contains("onRegionInfo[9, 1, 1]"));
        // Being in a queue records region 5 as the queue region, and the position goes to clients.
        command("POS;5;2");
        assertEquals(Integer.valueOf(5), service.queueRegionId);
        assertTrue(events.contains("onQueuePosition[5, 2]"));
        // Leaving the queue clears the queue region and puts the notification back to the
        // connected text.
        command("UNREG");
        assertEquals(service.getString(R.string.service_notification_connected), notificationText());
        assertNull(service.queueRegionId);
        assertTrue(events.contains("onUnregistered[]"));
    }

    /** The text of the service's ongoing notification. */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the ongoing notification posted with id 1.
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int lost() {
        return Collections.frequency(events, "onConnectionLost[]");
    }

    /** Waits for the connecting thread to report its failure to the main looper. */
    private void awaitLost(int count) throws InterruptedException {
        // Polls for at most 200 rounds of 10 ms, about 2 s, running the main looper each round,
        // since the failure is reported there.
        for (int i = 0; i < 200 && lost() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, lost());
    }

    /**
     * Moves the main looper clock to 100 ms short of the delay and checks no new attempt has
     * started, then moves 100 ms more and waits for that attempt to fail; for example with 5 and
     * 1, at 4900 ms connects is still 1, and at 5000 ms the second attempt fails and the loss
     * count reaches 2.
     */
    private void assertNextAttemptAfter(int seconds, int lostSoFar) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L - 100));
        assertEquals(lostSoFar, connection.connects);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitLost(lostSoFar + 1);
    }

    @Test
    public void reconnectBacksOffAndStartsOverAfterConnecting() throws Exception {
        service.connect();
        awaitLost(1);
        assertNextAttemptAfter(5, 1);
        // The delay after the second failure is 10 s, double the first 5 s.
        assertNextAttemptAfter(10, 2);
        connection.callback.onConnected();
        shadowOf(Looper.getMainLooper()).idle();
        service.disconnect();
        service.connect();
        awaitLost(4);
        // After a successful connection the loss count reaches 4, and the next delay is back to 5
        // s rather than 20 s.
        assertNextAttemptAfter(5, 4);
    }
}
