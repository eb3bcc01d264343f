package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Reloads the order times on the activity.
 */
class RefreshRunnable implements Runnable {

    private final MainActivity.ServiceCallback callback;

    RefreshRunnable(MainActivity.ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.loadOrderTimes();
    }
}
