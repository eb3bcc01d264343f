/*
 * Runnable that starts a photo report at the service's request by passing the given reason to the
 * activity's requestPhotoReport.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

// Задача PhotoReportRequestTask: запускает фотоотчет по запросу службы
class PhotoReportRequestTask implements Runnable{
    final String reason;
    final ServiceCallback callback;
    PhotoReportRequestTask(ServiceCallback callback, String reason) {
        this.callback = callback;
        this.reason = reason;
    }

    public void run(){
        Log.d("skat", "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0444\u043e\u0442\u043e\u043e\u0442\u0447\u0435\u0442 \u043f\u043e \u0442\u0440\u0435\u0431\u043e\u0432\u0430\u043d\u0438\u044e \u0441\u043b\u0443\u0436\u0431\u044b");
        // The reason is passed on unchanged; nothing here checks it for null or empty.
        callback.activity.requestPhotoReport(reason);
    }
}
