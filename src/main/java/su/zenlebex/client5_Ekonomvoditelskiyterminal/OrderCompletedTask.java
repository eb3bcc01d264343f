/*
 * Runs on the activity's handler when the service reports a finished order. It optionally shows
 * the payment message, hides the priority indicator and clears the current order, then pushes the
 * resulting currentOrder2 into the order controller and the busy flag.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderCompletedTask implements Runnable {

    final ServiceCallback callback;
    private final boolean paymentReceived;

    OrderCompletedTask(ServiceCallback callback, boolean paymentReceived) {
        this.callback = callback;
        this.paymentReceived = paymentReceived;
    }

    @Override
    public void run() {
        Log.d("skat", "Order completed2");
        // The message is shown only when the payment was received. The priority indicator is
        // hidden either way.
        if (paymentReceived) {
            callback.activity.showMessage(callback.activity.getString(R.string.payment_received));
        }

        LinearLayout priorityIndicatorInner = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
        priorityIndicatorInner.setVisibility(View.GONE);


        // The controller and busy flag read currentOrder2 after setCurrentOrder(null), so they
        // reflect whatever that call leaves there; busy becomes true only if some order still
        // remains.
        callback.activity.setCurrentOrder((Order) null);

        callback.activity.orderController.setOrder(callback.activity.currentOrder2);
        callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
    }
}
