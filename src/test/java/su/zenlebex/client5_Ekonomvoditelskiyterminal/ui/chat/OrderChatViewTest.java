/*
 * Exercises the order chat inside MainActivity under Robolectric: typing and sending a message,
 * receiving incoming ones, reacting to channel updates, and showing messages already in the
 * database. The service is replaced by a dynamic proxy that records sendChatMessage arguments and
 * keeps the listener list the view registers. The test then calls those listeners itself, playing
 * the service. The database singleton is shared across test classes, so it is closed and cleared
 * after each test.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatServiceApi;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ChatCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.ChatDao;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderChatViewTest {

    @After
    public void tearDown() throws Exception {
        // база одна на процесс: следующий класс тестов не должен видеть этих сообщений
        Field instance = AppDatabase.class.getDeclaredField("instance");
        // setAccessible lets reflection read and write the static field whatever its access
        // modifier; null is passed as the target because the field is static.
        instance.setAccessible(true);
        // Close only runs when a database was opened during the test, but the field is cleared
        // either way.
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    @Test
    public void messageGoesOutIncomingOneShowsAndOnlyItsChannelSwitchesSending() throws Exception {
        // Each entry is the raw argument array of one sendChatMessage call, checked below as order
        // id, message and a Boolean flag.
        final List<Object[]> sent = new ArrayList<>();
        final List<ChatCallback> listeners = new ArrayList<>();
        // чат главного экрана; связку со службой заменяет запись вызовов
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler returns null for every call, which matches the void or object-returning
        // methods this test drives.
        activity.service2 = (SkatServiceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SkatServiceApi.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("sendChatMessage")) sent.add(args);
                        if (method.getName().equals("addChatListener")) listeners.add((ChatCallback) args[0]);
                        // List.remove(Object) drops the first element equal to the argument, so a
                        // listener registered twice stays once.
                        if (method.getName().equals("removeChatListener")) listeners.remove(args[0]);
                        return null;
                    }
                });
        OrderChatView chat = (OrderChatView) activity.findViewById(R.id.orderChatView);
        chat.attachService(activity.service2);
        // Order id 77 is what incoming messages and channel updates are matched against below.
        chat.setOrder(new Order(new JSONObject("{\"orderId\":77,\"chatEnabled\":true}")));

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Подъезжаю");
        chat.findViewById(R.id.sendMessageButton).performClick();
        // assertEquals(Object, Object) is chosen here with a boxed Integer 77, so the recorded id
        // must be an Integer; a Long 77 would not be equal.
        assertEquals(77, sent.get(0)[0]);
        assertEquals("Подъезжаю", ((ChatMessage) sent.get(0)[1]).data.getString("text"));
        assertEquals(false, sent.get(0)[2]);

        // служба передает входящее всем слушателям чата: список показывает его у своего заказа
        for (ChatCallback listener : new ArrayList<>(listeners)) {
            listener.onMessageReceived("77", new ChatMessage("{\"text\":\"Жду\",\"sender\":{\"name\":\"Клиент\"}}"));
            listener.onMessageReceived("78", new ChatMessage("{\"text\":\"Чужой\"}"));
        }
        // Running the main looper's pending tasks applies any list updates posted from the
        // callbacks before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) chat.findViewById(R.id.chatMessagesListView);
        // Two rows: the sent message plus the incoming one for 77; the message addressed to 78 is
        // not shown.
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row; row 1 is the incoming message,
        // shown as sender name, colon, text.
        TextView incoming = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Клиент: Жду", incoming.getText().toString());

        // чат другого заказа закрыт: отправка в этом остаётся, закрытие своего её выключает
        for (ChatCallback listener : listeners) listener.onChannelUpdated("78", new ChatChannel("{\"key\":\"c78\",\"active\":false}"));
        // The update for order 78 must leave this order's send button enabled.
        assertTrue(chat.findViewById(R.id.sendMessageButton).isEnabled());
        for (ChatCallback listener : listeners) listener.onChannelUpdated("77", new ChatChannel("{\"key\":\"c77\",\"active\":false}"));
        assertFalse(chat.findViewById(R.id.sendMessageButton).isEnabled());
    }

    @Test
    public void chatOfAnOrderShowsItsStoredMessagesOldestFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Messages are saved through the same database singleton the view reads when the order is
        // set.
        ChatDao chats = AppDatabase.getInstance(activity).chats;
        ChatMessage own = new ChatMessage(81, "Подъезжаю");
        chats.saveMessage(own.getKey(), own);
        // This message belongs to order 82 and must not appear in the chat of order 81.
        chats.saveMessage("m-2", new ChatMessage("{\"key\":\"m-2\",\"order\":82,\"channel\":\"c82\",\"text\":\"Чужой\"}"));
        chats.saveMessage("m-3", new ChatMessage("{\"key\":\"m-3\",\"order\":81,\"channel\":\"c81\",\"text\":\"Жду\"}"));

        // главный экран открыт заново: чат заказа показывает сохранённые, свои тоже
        OrderChatView chat = (OrderChatView) activity.findViewById(R.id.orderChatView);
        chat.setOrder(new Order(new JSONObject("{\"orderId\":81,\"chatEnabled\":true}")));
        ListView list = (ListView) chat.findViewById(R.id.chatMessagesListView);
        // Only the two messages of order 81 are listed: the own one and m-3.
        assertEquals(2, list.getAdapter().getCount());
        // The own message, saved first, is at position 0 and the later one at position 1.
        assertEquals("Подъезжаю", ((ChatMessage) list.getAdapter().getItem(0)).data.getString("text"));
        assertEquals("Жду", ((ChatMessage) list.getAdapter().getItem(1)).data.getString("text"));
    }
}
