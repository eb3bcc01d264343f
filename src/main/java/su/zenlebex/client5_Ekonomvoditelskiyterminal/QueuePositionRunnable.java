/*
 * Holds one queue position captured at construction and, when run, hands it to the activity's
 * region adapter.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the position to the adapter unchanged.
 */
class QueuePositionRunnable implements Runnable {
    final int position;
    final ServiceCallback callback;

    QueuePositionRunnable(ServiceCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    public final void run() {
        callback.activity.regionAdapter.setPosition(this.position);
    }
}
