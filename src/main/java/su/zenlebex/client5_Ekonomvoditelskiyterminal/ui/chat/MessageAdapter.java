/*
 * Keeps the chat messages of one order for a list view. The constructor registers a listener with
 * the service through setService. Incoming messages arrive on the service's thread, are moved to
 * the UI thread and added only when they belong to the current order id. setOrderId switches
 * orders and reloads stored messages from the database, and getView puts messages that have a
 * sender on the left as "name: text" and the rest on the right.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.chat;

import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatServiceApi;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ChatCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

/**
 * Сообщения чата одного заказа. Входящие приходят от службы (слушатель чата), свои добавляет
 * OrderChatView при отправке. Чужие сообщения (с отправителем) идут слева с его именем, свои -
 * справа.
 */
public class MessageAdapter extends ArrayAdapter<ChatMessage> {
    private final MainActivity activity;
    private SkatServiceApi service;
    private Integer orderId;

    private final ChatCallback.ChatListener messageListener = new ChatCallback.ChatListener() {
        @Override
        public void onChannelUpdated(String orderId, ChatChannel channel) {
        }

        @Override
        public void onMessageReceived(final String orderId, final ChatMessage chatMessage) {
            // Служба зовет слушателя из своего потока
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The service passes the order id as a string, so the current id is compared
                    // as text: id 42 matches "42". With no order set, every message is dropped.
                    if (MessageAdapter.this.orderId != null && String.valueOf(MessageAdapter.this.orderId).equals(orderId)) {
                        add(chatMessage);
                    }
                }
            });
        }
    };

    public MessageAdapter(MainActivity activity, SkatServiceApi service, List<ChatMessage> messages) {
        // The adapter gets its own empty list, so adding and clearing never touch the caller's
        // list; the given messages are copied in.
        super(activity, android.R.layout.simple_list_item_1, new ArrayList<ChatMessage>());
        this.activity = activity;
        if (messages != null) addAll(messages);
        setService(service);
    }

    public Integer getOrderId() {
        return orderId;
    }

    /**
     * Другой заказ - другой чат: сообщения прежнего убираются.
     */
    public void setOrderId(Integer orderId) {
        // Only a real change clears the list. Setting 5 again keeps messages the listener added, 5
        // to 7 loads order 7's stored messages, and 5 to null leaves the list empty.
        if (this.orderId == null ? orderId != null : !this.orderId.equals(orderId)) {
            clear();
            if (orderId != null) addAll(AppDatabase.getInstance(activity).chats.getOrderMessages(orderId));
        }
        this.orderId = orderId;
    }

    public void setService(SkatServiceApi service) {
        try {
            // Removing from the old service before adding means that passing the same service
            // again does not register the listener twice. If a remote call fails, the new service
            // is still stored.
            if (this.service != null) this.service.removeChatListener(messageListener);
            if (service != null) service.addChatListener(messageListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        this.service = service;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        JSONObject data = getItem(position).data;
        JSONObject sender = data.optJSONObject("sender");
        String text = data.optString("text");
        if (sender != null) {
            view.setText(sender.optString("name") + ": " + text);
            view.setGravity(Gravity.START);
        } else {
            view.setText(text);
            view.setGravity(Gravity.END);
        }
        return view;
    }
}
