package su.zenlebex.client5_Ekonomvoditelskiyterminal.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.RemoteInput;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ChatCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

/**
 * Чат заказа на стороне службы. Ответ водителя из уведомления чата приходит в службу интентом
 * "chat.reply": текст в RemoteInput под ключом KEY_REPLY, заказ в EXTRA_ORDER_ID. Сообщения
 * водителя сохраняются в базе, уходят на сервер командой $CHATMSG;{"key":…,"order":id,"text":"…"} и
 * передаются слушателям чата (chatCallbacks).
 */
public class ChatManager {

    public static final String KEY_REPLY = "chat.reply.text";
    public static final String EXTRA_ORDER_ID = "orderId";

    private final SkatService service;
    private final AppDatabase database;
    private final RemoteCallbackList<ChatCallback> callbacks;

    public ChatManager(SkatService service, AppDatabase database, RemoteCallbackList<ChatCallback> callbacks) {
        this.service = service;
        this.database = database;
        this.callbacks = callbacks;
    }

    public void handleReply(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null || results.getCharSequence(KEY_REPLY) == null || !intent.hasExtra(EXTRA_ORDER_ID)) {
            Log.w("skat", "Ответ в чат без текста или заказа");
            return;
        }
        Integer orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0);
        send(orderId, new ChatMessage(orderId, results.getCharSequence(KEY_REPLY).toString()), true);
    }

    /**
     * Сохраняет сообщение водителя и отправляет его на сервер. С replicate его получают и
     * слушатели чата (ответ из уведомления: экран о нём ещё не знает).
     */
    public void send(Integer orderId, ChatMessage message, boolean replicate) {
        database.chats.saveMessage(message.getKey(), message);
        service.sendCommand("$CHATMSG;" + message.toJson().toString());
        if (replicate) {
            broadcast(null, String.valueOf(orderId), message);
        }
    }

    /**
     * Сообщение собеседника из пуша (интент "chat.message": канал и сообщение в JSON) уходит
     * слушателям чата, открытый чат заказа его показывает.
     */
    public void handleMessage(Intent intent) {
        ChatMessage message = new ChatMessage(intent.getStringExtra("message"));
        broadcast(new ChatChannel(intent.getStringExtra("channel")), message.data.optString("order"), message);
    }

    private void broadcast(ChatChannel channel, String orderId, ChatMessage message) {
        synchronized (callbacks) {
            int count = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        if (channel != null) {
                            callbacks.getBroadcastItem(i).onChannelUpdated(orderId, channel);
                        }
                        callbacks.getBroadcastItem(i).onMessageReceived(orderId, message);
                    } catch (RemoteException e) {
                        Log.w("skat", "Слушатель чата недоступен", e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }
}
