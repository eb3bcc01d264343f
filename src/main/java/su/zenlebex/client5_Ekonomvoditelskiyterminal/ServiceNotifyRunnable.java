package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the position to the adapter unchanged.
 */
class ServiceNotifyRunnable implements Runnable {
    final int position;
    final ServiceCallback callback;

    ServiceNotifyRunnable(ServiceCallback callback, int position2) {
        this.callback = callback;
        this.position = position2;
    }

    public final void run() {
        callback.activity.orderAdapter.setPosition(this.position);
    }
}
