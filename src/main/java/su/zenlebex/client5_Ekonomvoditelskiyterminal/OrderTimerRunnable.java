/*
 * Holds a timeout fixed at construction and passes it to the activity's startOrderTimer when run.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class OrderTimerRunnable implements Runnable {
    private final int timeout;
    private final ServiceCallback callback;

    OrderTimerRunnable(ServiceCallback callback, int timeout) {
        this.callback = callback;
        this.timeout = timeout;
    }

    public void run() {
        callback.activity.startOrderTimer(timeout);
    }
}
