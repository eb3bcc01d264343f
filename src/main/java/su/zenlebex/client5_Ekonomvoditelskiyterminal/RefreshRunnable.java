package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Reloads the order times on the activity.
 */
class RefreshRunnable implements Runnable {

    private final ServiceCallback callback;

    RefreshRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.loadOrderTimes();
    }
}
