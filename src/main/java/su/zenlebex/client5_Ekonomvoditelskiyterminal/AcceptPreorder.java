/*
 * Runnable that records a newly accepted preorder in the activity's regular order list and in
 * reservIds, logging its id and any addresses. An order whose id is already a value in reservIds
 * is skipped.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

final class AcceptPreorder implements Runnable {
    final ServiceCallback callback;
    final Order order;

    AcceptPreorder(ServiceCallback callback, Order paramOrder) {
        this.callback = callback;
        order = paramOrder;
    }

    public void run() {
        // Если уже принят
        if (callback.activity.reservIds.indexOfValue(this.order.getId()) >= 0) {
            // A repeated accept for the same id leaves the list and the map unchanged.
            return;
        }
        Log.d("skat", "Принят предварительный заказ: " + this.order.getId());
        if (this.order.getSource() != null) {
            Log.d("skat", "Адрес начала маршрута: " + this.order.getSource().toString());
        }
        if (this.order.getDestination() != null) {
            Log.d("skat", "Адрес назначения: " + this.order.getDestination().toString());
        }
        callback.activity.regularOrders.addOrder(this.order);
        int index = callback.activity.regularOrders.getCount();
        // reservIds maps list position to order id. The key is the count read after adding, minus
        // one: a count of 3 gives key 2, the last position.
        callback.activity.reservIds.put(index - 1, this.order.getId());
        callback.activity.adjustReservListHeights();
    }
}
