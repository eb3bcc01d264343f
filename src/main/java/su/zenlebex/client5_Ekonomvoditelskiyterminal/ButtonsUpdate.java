/*
 * Runnable that applies one service-pushed button state to the activity: order options, the
 * on-place, start, reject and client-not-out buttons, and the arrival timer. It reads
 * isDialogShown and allowReject when it runs, so the result also depends on activity state at that
 * moment.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.Button;

class ButtonsUpdate implements Runnable {
    final boolean enabled;
    final boolean onplaceVisible;
    final int slots;
    final boolean rejectVisible;
    final boolean clientNotOutVisible;
    final ServiceCallback callback;

    ButtonsUpdate(ServiceCallback callback, boolean enabled, boolean onplaceVisible, int slots, boolean rejectVisible, boolean clientNotOutVisible) {
        this.callback = callback;
        this.enabled = enabled;
        this.onplaceVisible = onplaceVisible;
        this.slots = slots;
        this.rejectVisible = rejectVisible;
        this.clientNotOutVisible = clientNotOutVisible;
    }

    public void run() {
        Button onplaceButton = (Button) callback.activity.findViewById(R.id.onplaceButton);
        Button startOrderButton = (Button) callback.activity.findViewById(R.id.startOrderButton);
        // Both flags are stored as strings. Only the exact value "1" turns one on, and a missing
        // key falls back to "0".
        boolean callEnabled  = callback.activity.preferences.getString("call_enable", "0").equals("1");
        boolean hidePrice = callback.activity.preferences.getString("hide_price", "0").equals("1");
        callback.activity.orderController.setOrderOptions(this.enabled, hidePrice, callEnabled);
        // With the on-place button shown, the start button shows only while no dialog is up.
        if (this.onplaceVisible) {
            onplaceButton.setVisibility(View.VISIBLE);
            if (!callback.activity.isDialogShown) {
                startOrderButton.setVisibility(View.VISIBLE);
            } else {
                startOrderButton.setVisibility(View.GONE);
            }
        } else {
            onplaceButton.setVisibility(View.GONE);
            // With the on-place button hidden, the start button shows when a dialog is up and is
            // otherwise left as it was.
            if (callback.activity.isDialogShown) {
                startOrderButton.setVisibility(View.VISIBLE);
            }
        }
        // The slots value goes straight to the arrival timer, as in TimerSetRunnable.
        callback.activity.arrivalState.setTime(this.slots);
        // Set reject button state
        Button rejectButton = (Button) callback.activity.findViewById(R.id.rejectOrderButton);
        if (this.rejectVisible) {
            rejectButton.setVisibility(View.VISIBLE);
        } else {
            // A false rejectVisible still shows the button when the activity allows rejecting.
            // INVISIBLE keeps the button's layout space, unlike GONE.
            if (callback.activity.allowReject) {
                rejectButton.setVisibility(View.VISIBLE);
            } else {
                rejectButton.setVisibility(View.INVISIBLE);
            }
        }
        // Set client-not-out button state
        Button clientNotOutButton = (Button) callback.activity.findViewById(R.id.clientNotOutButton);
        if (this.clientNotOutVisible) {
            clientNotOutButton.setVisibility(View.VISIBLE);
        } else {
            clientNotOutButton.setVisibility(View.INVISIBLE);
        }
    }
}
