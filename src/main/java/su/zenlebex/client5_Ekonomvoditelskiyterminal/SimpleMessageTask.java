/*
 * Runnable that writes a message into the simple message text view and makes its layout visible.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Показывает простое текстовое сообщение
class SimpleMessageTask implements Runnable {
    final String message;
    final ServiceCallback callback;

    SimpleMessageTask(ServiceCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    public void run(){
        TextView messageTextView = (TextView)callback.activity.findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        LinearLayout messageLayout = (LinearLayout)callback.activity.findViewById(R.id.simpleMessageLayout);
        // Only shows the layout; nothing here hides it again, so the text stays until other code
        // does.
        messageLayout.setVisibility(View.VISIBLE);
    }
}
