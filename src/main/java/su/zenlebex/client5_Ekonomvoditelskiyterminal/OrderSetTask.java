/*
 * Applies an order the service activated: sets it as current, copies currentOrder2 into
 * currentOrder, then updates the order controller and sets the busy flag exactly when
 * currentOrder2 is non-null.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderSetTask implements Runnable {
    final ServiceCallback callback;
    private final Order order;


    OrderSetTask(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {

        callback.activity.setCurrentOrder(order);
        // Must follow setCurrentOrder, because it copies the value that call produced.
        callback.activity.currentOrder = callback.activity.currentOrder2;
        callback.activity.orderController.setOrder(callback.activity.currentOrder2);
        callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
    }
}
