package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

/**
 * Like FreeOrdersCountUpdateTask, but for a region's driver count: it only changes the adapter
 * and never requests a new list.
 */
class DriversCountUpdateTask implements Runnable {
    final int count;
    final int total;
    final ServiceCallback callback;

    DriversCountUpdateTask(ServiceCallback callback, int count, int total) {
        this.callback = callback;
        this.count = count;
        this.total = total;
    }

    public void run(){

        Log.d("skat", "Free orders count change " + count + ":" + total +" currentScreen:" + callback.activity.currentPage + " autoupdate:" + callback.activity.autoUpdate);
        callback.activity.regionAdapter.setDriversCount(count, total);

    }
}
