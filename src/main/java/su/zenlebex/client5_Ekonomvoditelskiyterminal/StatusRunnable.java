package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the given id to the activity's showPage as a page number.
 */
class StatusRunnable implements Runnable {
    private final int orderId;
    private final ServiceCallback callback;

    StatusRunnable(ServiceCallback callback, int orderId) {
          this.callback = callback;
          this.orderId = orderId;
    }

    public void run() {
          callback.activity.showPage(orderId);
    }
}
