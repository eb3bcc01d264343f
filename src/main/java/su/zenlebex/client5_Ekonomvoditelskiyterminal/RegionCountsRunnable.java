package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the three counts to the adapter in the order received.
 */
class RegionCountsRunnable implements Runnable {
    final ServiceCallback callback;
    final int first;
    final int second;
    final int third;

    RegionCountsRunnable(ServiceCallback callback, int first, int second, int third) {
        this.callback = callback;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public void run() {
        callback.activity.regionAdapter.setCounts(this.first, this.second, this.third);
    }
}
