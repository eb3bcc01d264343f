/*
 * Adds a free order's label to the free-order list at most once per order id. addedFreeOrderIds
 * maps each list position to the order id shown there, and that map is what the duplicate check
 * searches.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

class AddFreeOrderRunnable implements Runnable {

    private final ServiceCallback callback;
    private final String orderLabel;
    private final int orderId;

    AddFreeOrderRunnable(ServiceCallback callback, int orderId, String orderLabel) {
        this.callback = callback;
        this.orderId = orderId;
        this.orderLabel = orderLabel;
    }

    public void run() {
        // Returns early when addedFreeOrderIds already holds this order id.
        if(callback.activity.addedFreeOrderIds.indexOfValue(orderId) >= 0) {
            // Такой заказ уже есть
            return;
        }

        Log.d("skat", "Принят свободный заказ: " + orderLabel);

        callback.activity.freeOrderAdapter.addOrder(orderLabel);
        // After addOrder the count includes the new row, so count minus one is its index; with two
        // rows before, the count is 3 and the id is stored under key 2.
        int position = callback.activity.freeOrderAdapter.getCount();

        callback.activity.addedFreeOrderIds.put(position-1, orderId);
    }
}
