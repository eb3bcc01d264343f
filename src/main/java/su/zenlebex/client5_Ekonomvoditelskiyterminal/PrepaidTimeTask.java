/*
 * Runnable that logs the prepaid time received from the service and starts the activity's prepaid
 * timer with that value unchanged.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

final class PrepaidTimeTask implements Runnable {
    final int time;
    final ServiceCallback callback;

    PrepaidTimeTask(ServiceCallback callback, int time) {
        this.callback = callback;
        this.time = time;
    }

    public void run() {
        // Handle prepaid time
        Log.d("skat", "Получено значение предоплаченного времени: " + this.time);
        callback.activity.startPrepaidTimer(this.time);
    }

}
