package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

/**
 * Reloads the region list from its file, then asks the service for the regions.
 */
class RegionsReloadRunnable implements Runnable {

    private final ServiceCallback callback;

    RegionsReloadRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.regionAdapter.reload();
        try {
            // The local reload has already happened, so it stays even if sending this command
            // fails.
            callback.activity.service2.sendCommand("$RGNS");
        } catch (RemoteException ignored) {
        }
    }
}
