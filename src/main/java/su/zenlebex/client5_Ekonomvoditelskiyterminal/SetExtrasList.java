/*
 * Runnable that replaces the activity's extras with the given list and tells the order controller
 * that extras are available only when the result is non-empty.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.CollectionUtils;

class SetExtrasList implements Runnable {
    private final List list;
    final ServiceCallback callback;

    SetExtrasList(ServiceCallback callback, List list) {
        this.callback = callback;
        this.list = list;
    }

    public void run() {
        // Clearing first makes a repeated delivery replace the extras rather than append to them.
        callback.activity.extras.clear();
        callback.activity.extras.addAll(this.list);
        callback.activity.orderController.setExtrasAvailable(!CollectionUtils.isEmpty(callback.activity.extras));
    }
}
