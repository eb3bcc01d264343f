package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the id of the region where the driver queues from the service to the region adapter,
 * which marks that region.
 */
class SelectItemRunnable implements Runnable {
    private final int regionId;
    private final ServiceCallback callback;

    SelectItemRunnable(ServiceCallback callback, int regionId) {
        this.callback = callback;
        this.regionId = regionId;
    }

    public void run() {
        callback.activity.regionAdapter.selectItem(regionId);
    }
}
