/*
 * Runnable that clears the pending order only when its id matches, first backing out of page 12 if
 * that page is showing.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

final class ClearPendingOrder implements Runnable {
    final int orderId;
    final ServiceCallback callback;

    ClearPendingOrder(ServiceCallback callback, int orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    public void run() {
        // pendingOrderId is boxed, so it is tested for null before == unboxes it; unboxing a null
        // would throw.
        if (callback.activity.pendingOrderId != null && callback.activity.pendingOrderId == orderId) {
            if (callback.activity.currentPage == 12) {
                callback.activity.handleBackKey();
            }
            callback.activity.pendingOrderId = null;
        }
    }
}
