/*
 * A chat panel for a single order. init wires up the message list adapter, the debounced send
 * button and a listener on the service. setOrder picks the order, fills the sub-header and turns
 * sending on or off from the order's chat flag. sendMessage checks the text, hands it to the
 * service and appends it to the list. Channel updates for the shown order switch the active state.
 * init must run before the other methods, because it sets activity and messageAdapter.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.chat;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatServiceApi;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ChatCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.DebouncedClickListener;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class OrderChatView extends LinearLayout {
    /**
     * Set in init from the context passed there, and used by every later call to reach service2.
     */
    private MainActivity activity;
    public MessageAdapter messageAdapter;
    /**
     * Gates sendMessage. It starts true, but setOrder overwrites it from the order's chat flag.
     */
    private boolean active = true;
    /**
     * Reacts only to channel updates, and only when the update's order id matches the adapter's id
     * after String.valueOf turns that id into text.
     */
    private ChatCallback.ChatListener channelListener = new ChatCallback.ChatListener() {
        @Override
        public void onChannelUpdated(String orderId, ChatChannel channel) {
            if (String.valueOf(messageAdapter.getOrderId()).equals(orderId)) setIsActive(channel.isActive());
        }
        @Override
        public void onMessageReceived(String orderId, ChatMessage chatMessage) {}
    };

    public OrderChatView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Must run after the child views exist, since it finds them by id. The context has to be a
     * MainActivity, or the cast throws.
     */
    public void init(Context context) {
        activity = (MainActivity)context;
        ListView messagesLV = findViewById(R.id.chatMessagesListView);
        // The adapter starts with a null order id, and setOrder supplies the real one later.
        messagesLV.setAdapter(messageAdapter = new MessageAdapter(activity, activity.service2, null));
        activity.registerForContextMenu(messagesLV);
        registerChannelListener(activity.service2);
        final EditText messageEdit = findViewById(R.id.messageEditText);
        Button sendButton = findViewById(R.id.sendMessageButton);
        // The click handler is wrapped in a listener built with a 1000 ms window, so rapid
        // repeated taps are not each treated as a separate send.
        sendButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public boolean onDebouncedClick(View v) {
                // The field is cleared only when the message went out; rejected or failed text
                // stays in it.
                if (sendMessage(messageEdit.getText().toString()))
                    messageEdit.setText("");
                return true;
            }
        } );
    }

    /**
     * Checks run in order: an inactive chat is refused before empty text is looked at. Each
     * refusal shows a toast and returns false, so the caller keeps the text.
     */
    public boolean sendMessage(String text) {
        if (!active) {
            Toast.makeText(getContext(),
                    getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtils.isEmpty(text)) {
            Toast.makeText(getContext(),
                    getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            // A RemoteException is logged and shown to the user. The service does not echo the
            // screen's own message (replicate false), so the list takes it here.
            ChatMessage message = new ChatMessage(messageAdapter.getOrderId(), text);
            activity.service2.sendChatMessage(messageAdapter.getOrderId(), message, false);
            messageAdapter.add(message);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(getContext(),
                    getResources().getText(R.string.chat_send_failed), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Gives the adapter the new service, then registers the channel listener again on the
     * activity's service2.
     */
    public void attachService(SkatServiceApi service) {
        messageAdapter.setService(service);
        registerChannelListener(activity.service2);
    }

    // Removes the listener first so it is never registered twice
    public void registerChannelListener(SkatServiceApi service) {
        // A failed removal is only logged, and the add below is still attempted.
        if (service != null){
            try {
                service.removeChatListener(channelListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (service == null) {
            return;
        }
        try {
            service.addChatListener(channelListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag as well as the button state, so sendMessage also refuses when it is called
     * without the button.
     */
    public void setIsActive(boolean value) {
        active = value;
        Button sendButton = findViewById(R.id.sendMessageButton);
        sendButton.setEnabled(value);
    }

    /**
     * A null order clears the adapter's id, blanks the sub-header and disables sending.
     */
    public void setOrder(Order mOrder) {
        messageAdapter.setOrderId(mOrder != null ? mOrder.getId() : null);
        ((TextView)findViewById(R.id.chatOrderSubHeader)).setText(
                mOrder != null ? String.format(Locale.ENGLISH,
                        getResources().getString(R.string.chat_sub_header), mOrder.getId()) : "");
        setIsActive(mOrder != null && mOrder.isChatEnabled());
    }
}
