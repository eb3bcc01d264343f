/*
 * Runnable that always shows the preorder-cancelled message. Only if the pending order has the
 * cancelled id does it back out of page 12 when that page is showing and clear the pending order.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

final class PreorderCancelled implements Runnable {
    final int orderId;
    final ServiceCallback callback;

    PreorderCancelled(ServiceCallback callback, int orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    public void run() {
        callback.activity.showMessage(callback.activity.getString(R.string.preorder_cancelled));
        // pendingOrderId is boxed, so it is checked for null before == unboxes it.
        if (callback.activity.pendingOrderId != null && callback.activity.pendingOrderId == orderId) {
            if (callback.activity.currentPage == 12) {
                callback.activity.handleBackKey();
            }
            callback.activity.pendingOrderId = null;
        }
    }
}
