package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderCompletedTask implements Runnable {

    final ServiceCallback callback;
    private final boolean b;

    OrderCompletedTask(ServiceCallback callback, boolean b) {
        this.callback = callback;
        this.b = b;
    }

    @Override
    public void run() {
        Log.d("skat", "Order completed2");
        // b carries paymentReceived from onOrderCompleted, and the message is shown only when it
        // is true. The priority indicator is hidden either way.
        if (b) {
            callback.activity.showMessage(callback.activity.getString(R.string.payment_received));
        }

        LinearLayout priorityIndicatorInner = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
        priorityIndicatorInner.setVisibility(View.GONE);


        // The cast selects the Order-typed setCurrentOrder for the null argument. The controllers
        // are then refreshed from currentOrder2, as in OrderSetTask.
        callback.activity.setCurrentOrder((Order) null);

        callback.activity.orderController.setOrder(callback.activity.currentOrder2);
        callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
    }
}
