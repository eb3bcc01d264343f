package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Refreshes the order with the given id on the activity.
 */
class StatusRunnable implements Runnable {
    private final int orderId;
    private final ServiceCallback callback;

    StatusRunnable(ServiceCallback callback, int orderId) {
          this.callback = callback;
          this.orderId = orderId;
    }

    public void run() {
          callback.activity.refreshOrder(orderId);
    }
}
