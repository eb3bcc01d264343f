package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

// Задача FreeOrdersCountUpdateTask: Обновляет адаптер количества свободных заказов
class FreeOrdersCountUpdateTask implements Runnable {
    /**
     * The region id and its free order count come straight from the service callback and are
     * passed on unchanged; nothing here checks their range.
     */
    final int region;
    final int freeOrders;
    final ServiceCallback callback;

    FreeOrdersCountUpdateTask(ServiceCallback callback, int region, int freeOrders) {
        this.callback = callback;
        this.region = region;
        this.freeOrders = freeOrders;
    }

    public void run(){

        Log.d("skat", "Free orders count change " + region + ":" + freeOrders +" currentScreen:" + callback.activity.currentPage + " autoupdate:" + callback.activity.autoUpdate);
        callback.activity.regionAdapter.updateFreeOrdersCount(region, freeOrders);
        // The refresh command goes out only with auto-update on, and only for screens 7 and 15; on
        // other screens only the counter changes.
        if (callback.activity.autoUpdate  && (callback.activity.currentPage.equals(MainActivity.REGIONS_PAGE) || callback.activity.currentPage.equals(MainActivity.FREE_ORDERS_PAGE))) {
            // если включено автообновление и открыт экран 7 или 15, запрашиваем список заказов
            try {
                // Locale.ENGLISH keeps ASCII digits whatever the device locale, e.g. region 5
                // gives "$NFORDS;5".
                callback.activity.service2.sendCommand(String.format(Locale.ENGLISH,"$NFORDS;%d", callback.activity.selectedRegion));
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }
}
