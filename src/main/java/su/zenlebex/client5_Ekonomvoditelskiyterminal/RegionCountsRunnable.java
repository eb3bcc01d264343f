package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes a region's driver and free order counts to the region adapter.
 */
class RegionCountsRunnable implements Runnable {
    final ServiceCallback callback;
    final int region;
    final int drivers;
    final int freeOrders;

    RegionCountsRunnable(ServiceCallback callback, int region, int drivers, int freeOrders) {
        this.callback = callback;
        this.region = region;
        this.drivers = drivers;
        this.freeOrders = freeOrders;
    }

    public void run() {
        callback.activity.regionAdapter.setCounts(this.region, this.drivers, this.freeOrders);
    }
}
