/*
 * Fetches the rates from service2 and shows them in the tariff dialog and then in the taximeter
 * tariff dialog, then shows a short data_synced toast.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.widget.Toast;

class DataSyncRunnable implements Runnable {
    
    private final ServiceCallback callback;
    
    DataSyncRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            // Each dialog has its own try block. A RemoteException from the first getRates call is
            // printed, and the second dialog and the toast still run.
            callback.activity.showTariffDialog(callback.activity.service2.getRates());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            callback.activity.showTaximeterTariffDialog(callback.activity.service2.getRates());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Toast.makeText(callback.activity.getBaseContext(),
                R.string.data_synced,
                Toast.LENGTH_SHORT).show();
    }

}
