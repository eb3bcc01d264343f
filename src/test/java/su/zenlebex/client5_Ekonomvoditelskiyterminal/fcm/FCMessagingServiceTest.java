/*
 * Drives FCMessagingService as Firebase does: each push is an Intent with the messaging-event
 * action whose extras carry the data fields, started on a newly built service. Results are read
 * from the app database, the shadow NotificationManager and the services the app was asked to
 * start. Token tests replace the static httpClient with one whose interceptor records each request
 * and returns a set JSON answer. They then poll the fcm_needSend preference, since sending runs
 * off the test thread. resetStore runs before and after each test; it restores the real client and
 * closes and clears the AppDatabase singleton.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.AdvertData;

/** Pushes handed to the service as Firebase hands them, and the push token's registration. */
@RunWith(RobolectricTestRunner.class)
public class FCMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the interceptor adds from the sender's thread while the test reads.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Read when JUnit creates the test instance, before any test replaces the static client, so
     * resetStore can put it back.
     */
    private final OkHttpClient realClient = FCMessagingService.httpClient;

    @Before
    @After
    public void resetStore() throws Exception {
        FCMessagingService.httpClient = realClient;
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    private void push(Object... extras) {
        // Extras come as name and value pairs; Long values go in as longs (as sent_time) and all
        // others as strings.
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // A new service for each push, as each Firebase delivery starts one.
        Robolectric.buildService(FCMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n, String key) {
        // Null when the notification lacks the extra.
        CharSequence value = n.extras.getCharSequence(key);
        return value != null ? value.toString() : null;
    }

    @Test
    public void advertIsStoredAndShownAndAPushForItAgainReplacesBoth() {
        push("type", "1", "id", "7", "title", "Скидка", "fullText", "Комиссия 5%", "message_id", "m1");
        // A second push for advert 7 overwrites the stored row, and only one notification remains.
        push("type", "1", "id", "7", "title", "Скидка до пятницы", "fullText", "Комиссия 4%", "message_id", "m2");

        AdvertData advert = AppDatabase.getInstance(app).adverts.get(7);
        assertEquals("Скидка до пятницы", advert.title);
        assertEquals("Комиссия 4%", advert.text);
        assertEquals("m2", advert.pushId);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("ADS", n.getChannelId());
        assertEquals("Скидка до пятницы", text(n, Notification.EXTRA_TITLE));
        // Tapping the notification hands MainActivity the advert's full text.
        assertEquals("Комиссия 4%", shadowOf(n.contentIntent).getSavedIntent()
                .getStringExtra(MainActivity.EXTRA_ADVERT_TEXT));
    }

    @Test
    public void chatMessageIsStoredShownWithAReplyAndHandedToTheServiceChat() {
        // The channel, sender and message arrive as JSON strings in separate extras.
        push("type", "2", "channel", "{\"key\":\"order-77\",\"active\":true}",
                "sender", "{\"id\":5,\"name\":\"Диспетчер\"}",
                "message", "{\"key\":\"m-1\",\"order\":77,\"text\":\"Клиент выйдет через 5 минут\"}");

        // Messages are stored under the channel key, with the sender kept in the message data.
        List<ChatMessage> stored = AppDatabase.getInstance(app).chats.getMessages("order-77");
        assertEquals(1, stored.size());
        assertEquals("Диспетчер", stored.get(0).data.optJSONObject("sender").optString("name"));
        Notification n = notifications().get(0);
        assertEquals("CHAT_ORDER", n.getChannelId());
        assertEquals("Клиент выйдет через 5 минут", text(n, Notification.EXTRA_TEXT));
        // The first action is the reply, carrying the order id taken from the message's "order"
        // field.
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("chat.reply", reply.getAction());
        assertEquals(77, reply.getIntExtra(ChatManager.EXTRA_ORDER_ID, 0));
        // The message is also forwarded to SkatService as a chat.message intent, the form that
        // SkatService handles.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals("chat.message", handed.getAction());
        assertEquals(SkatService.class.getName(), handed.getComponent().getClassName());
        assertTrue(handed.getStringExtra("message").contains("Клиент выйдет через 5 минут"));
    }

    @Test
    public void preOrderReminderIsShownAndABrokenOneIsOnlyReported() {
        // Only the first push has both an order and its human-readable time; neither incomplete
        // push posts a notification.
        push("type", "3", "order", "{\"id\":12,\"time\":{\"reservation_human\":\"завтра 15:30\"}}");
        push("type", "3", "order", "{\"id\":13}");
        push("type", "3");

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("PRE_ORDER", n.getChannelId());
        // The text includes the order id and the reservation time.
        assertTrue(text(n, Notification.EXTRA_TEXT).contains("12"));
        assertTrue(text(n, Notification.EXTRA_TEXT).contains("завтра 15:30"));
    }

    @Test
    public void otherPushesShowTheirNotificationOnChannelPush() {
        push("type", "9", "sent_time", 1000L, "notification_title", "Служба", "notification_body", "Работаем до 23:00");
        push("sent_time", 2000L, "notification_title", "Служба", "notification_body", "Без типа");
        // The type 9 push without a title posts nothing, so two notifications remain; one came
        // from a push with no type at all.
        push("type", "9");

        assertEquals(2, notifications().size());
        for (Notification n : notifications()) {
            assertEquals("PUSH", n.getChannelId());
            assertEquals("Служба", text(n, Notification.EXTRA_TITLE));
        }
    }

    private void answer(final String body) {
        // Requests never reach the network; each is recorded as method, URL and body, and answered
        // with status 200 and the given body.
        FCMessagingService.httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Buffer buffer = new Buffer();
                // The multipart body is written into a buffer so it can be read as text.
                request.body().writeTo(buffer);
                sent.add(request.method() + " " + request.url() + "\n" + buffer.readUtf8());
                return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
            }
        }).build();
    }

    // значение поля формы multipart
    private static String field(String body, String name) {
        // The value starts after the blank line following the part's name header (hence +4 for
        // "\r\n\r\n") and ends at the next boundary line; for example, a name="app" header
        // followed by a blank line, then "terminal" and "\r\n--" gives "terminal".
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }

    private static boolean awaitNeedSend(SharedPreferences prefs, boolean value) throws InterruptedException {
        // Polls for at most 100 rounds of 20 ms, about 2 s; a missing key reads as true, that is,
        // as still pending.
        for (int i = 0; i < 100 && prefs.getBoolean("fcm_needSend", true) != value; i++) {
            Thread.sleep(20);
        }
        return prefs.getBoolean("fcm_needSend", true) == value;
    }

    @Test
    public void newTokenIsPostedToThePushServiceAndAcceptedOnStatusOk() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Server and port are sent joined as "host:port" in the customer field.
        prefs.edit().putString("mainServer", "taxi.example").putString("mainPort", "1050")
                .putString("login", "driver7").putString("location_address", "RU, Тверь").commit();
        // Sets the version name that is sent as app_version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "5.2";
        answer("{\"status\":\"ok\"}");

        Robolectric.buildService(FCMessagingService.class,
                new Intent(FirebaseMessagingService.NEW_TOKEN)).create().startCommand(0, 1);

        // An "ok" status clears the pending flag.
        assertTrue(awaitNeedSend(prefs, false));
        assertEquals(1, sent.size());
        String request = sent.get(0);
        assertTrue(request.startsWith("POST https://push.example/devices/add"));
        assertEquals("terminal", field(request, "app"));
        assertEquals("5.2", field(request, "app_version"));
        assertEquals("taxi.example:1050", field(request, "customer"));
        assertEquals("driver7", field(request, "user"));
        assertEquals("RU, Тверь", field(request, "address"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), field(request, "token"));

        // Принятый токен без force не отправляется снова
        FCMessagingService.sendTokenToServer(app, false);
        // Gives a send that should not happen time to run before the count is checked.
        Thread.sleep(100);
        assertEquals(1, sent.size());
    }

    @Test
    public void tokenStaysPendingWhenThePushServiceAnswersWithAnotherStatus() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "5.2";
        answer("{\"status\":\"error\"}");

        FCMessagingService.sendTokenToServer(app, false);
        // Waits for the request, then a little longer so a change to the flag would have been
        // written.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(100);

        assertEquals(1, sent.size());
        // With a status other than "ok", the flag stays true, so the token is still to be sent.
        assertTrue(prefs.getBoolean("fcm_needSend", true));
    }
}
