/*
 * Applies an order update, which may be null, to the activity. It sets the current order, passes
 * currentOrder2 to the order and busy controllers, and enables or disables the rate button. A null
 * order may show the order_cancelled message, depending on the current page.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.Button;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderDisplayRunnable implements Runnable {
    private final Order order;
    private final ServiceCallback callback;

    OrderDisplayRunnable(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run() {
        if(order != null) {
            Button rateButton = (Button) callback.activity.findViewById(R.id.rateName);
            // The rate button is enabled only when no_rate_change is not the string 1 and the
            // order is not locked; for a null order it is left untouched.
            rateButton.setEnabled(! callback.activity.preferences.getString("no_rate_change", "0").equals("1")
                    && ! order.isLocked());
        }
        callback.activity.setCurrentOrder(order);

        // currentOrder keeps the last non-null currentOrder2. The controllers receive
        // currentOrder2 as it is, so busy turns false once it is null.
        if(callback.activity.currentOrder2 != null)
            callback.activity.currentOrder = callback.activity.currentOrder2;

        callback.activity.orderController.setOrder(callback.activity.currentOrder2);
        callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);

        if(order == null)
            if(callback.activity.currentPage.intValue() == 11
                    || callback.activity.currentPage.intValue() == 14
                    || callback.activity.currentPage.intValue() == 2) {
                // Of pages 11, 14 and 2, only page 11 shows the cancellation message; on 14 and 2
                // nothing is shown.
                if(callback.activity.currentPage.intValue() != 14
                        && callback.activity.currentPage.intValue() != 2)
                    callback.activity.showMessage(callback.activity.getString(R.string.order_cancelled));
            }
    }
}
