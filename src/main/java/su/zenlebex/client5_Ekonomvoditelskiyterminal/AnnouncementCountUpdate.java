/*
 * Runnable that logs an announcement count received from the service and hands it unchanged to the
 * activity's busy controller.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

final class AnnouncementCountUpdate implements Runnable {
    final int count;
    final ServiceCallback callback;

    AnnouncementCountUpdate(ServiceCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    public void run() {
        // Update announcement count
        Log.d("skat", "Получено кол-во объявлений: " + this.count);
        callback.activity.busyController.setAnnouncementCount(this.count);
    }
}
