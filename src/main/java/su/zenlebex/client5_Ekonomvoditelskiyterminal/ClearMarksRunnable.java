/*
 * Logs the request, then delegates to the activity's regionAdapter.clearMarks; it holds no state
 * besides the callback.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

class ClearMarksRunnable implements Runnable {

    private final ServiceCallback callback;
    
    ClearMarksRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        Log.d("skat", "Снятие с отметок");
        callback.activity.regionAdapter.clearMarks();
    }
}
