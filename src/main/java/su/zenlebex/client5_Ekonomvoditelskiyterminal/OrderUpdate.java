/*
 * Runnable that forwards an order and a flag unchanged to the order controller's updateOrder. That
 * method decides what the flag means.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderUpdate implements Runnable {
    final Order order;
    final boolean flag;
    final ServiceCallback callback;

    OrderUpdate(ServiceCallback callback, Order order, boolean flag) {
        this.callback = callback;
        this.order = order;
        this.flag = flag;
    }

    public void run() {
        this.callback.activity.orderController.updateOrder(this.order, this.flag);
    }
}
