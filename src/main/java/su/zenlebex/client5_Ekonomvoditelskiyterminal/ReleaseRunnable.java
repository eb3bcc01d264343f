package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

/**
 * Releases the order list, then tells the service.
 */
class ReleaseRunnable implements Runnable {

    private final ServiceCallback callback;

    ReleaseRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.regionAdapter.reload();
        try {
            // The local release has already happened, so it stays even if sending this command
            // fails.
            callback.activity.service2.sendCommand("$RGNS");
        } catch (RemoteException ignored) {
        }
    }
}
