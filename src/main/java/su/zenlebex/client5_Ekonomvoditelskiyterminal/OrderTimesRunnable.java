/*
 * Asks the activity to load the order times through loadOrderTimes; it keeps only the callback.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class OrderTimesRunnable implements Runnable {

    private final ServiceCallback callback;

    OrderTimesRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.loadOrderTimes();
    }
}
