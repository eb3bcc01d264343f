/*
 * Runnable that handles an incoming message. It appends "from < body" to the chat adapter, records
 * the sender in smsSender and writes "(from): body" into the message view.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Задача SmsReceivedTask: показывает принятое сообщение
class SmsReceivedTask implements Runnable {
    final String from;
    final String body;
    final boolean visible;
    final ServiceCallback callback;

    SmsReceivedTask(ServiceCallback callback, String from, String body, boolean visible) {
        this.callback = callback;
        this.from = from;
        this.body = body;
        this.visible = visible;
    }

    public void run() {
        callback.activity.chatAdapter.add(from+" < "+body);
        // The latest sender always replaces smsSender.
        callback.activity.smsSender = from;
        TextView smsTextView = (TextView)callback.activity.findViewById(R.id.smsTextView);
        smsTextView.setText(String.format("(%s): %s", from ,body));
        LinearLayout smsMessageLayout = (LinearLayout)callback.activity.findViewById(R.id.smsMessageLayout);
        // The text view is always updated, but the layout is made visible only when visible is
        // true; with false it keeps its current visibility.
        if(visible) {
            smsMessageLayout.setVisibility(View.VISIBLE);
        }
    }
}
