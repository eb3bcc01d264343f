/*
 * Runnable that tells the activity's order controller to stop waiting.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class StopWaiting implements Runnable {
    final ServiceCallback callback;

    StopWaiting(ServiceCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        callback.activity.orderController.stopWaiting();
    }
}
