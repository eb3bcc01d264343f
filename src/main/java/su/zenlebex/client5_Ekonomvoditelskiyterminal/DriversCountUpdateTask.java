package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

/**
 * Like FreeOrdersCountUpdateTask, but for a region's driver count: it only changes the adapter
 * and never requests a new list.
 */
class DriversCountUpdateTask implements Runnable {
    final int region;
    final int drivers;
    final ServiceCallback callback;

    DriversCountUpdateTask(ServiceCallback callback, int region, int drivers) {
        this.callback = callback;
        this.region = region;
        this.drivers = drivers;
    }

    public void run(){

        Log.d("skat", "Free orders count change " + region + ":" + drivers +" currentScreen:" + callback.activity.currentPage + " autoupdate:" + callback.activity.autoUpdate);
        callback.activity.regionAdapter.setDriversCount(region, drivers);

    }
}
