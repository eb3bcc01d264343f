package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

/**
 * Removes all marks from the order list.
 */
class ClearMarksRunnable implements Runnable {

    private final MainActivity.ServiceCallback callback;
    
    ClearMarksRunnable(MainActivity.ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        Log.d("skat", "Снятие с отметок");
        callback.activity.orderAdapter.clearMarks();
    }
}
