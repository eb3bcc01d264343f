/*
 * Delegates to the activity's orderController.resetRoute; it holds only the callback.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class RouteResetRunnable implements Runnable {

    private final ServiceCallback callback;

    RouteResetRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.orderController.resetRoute();
    }
}
