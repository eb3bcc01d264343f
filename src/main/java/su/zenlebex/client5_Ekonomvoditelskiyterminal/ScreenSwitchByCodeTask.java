/*
 * Runnable that switches the activity to errorState for code 3 and to MODE_RESERVED for any other
 * code. It then stops the ads adapter if one exists and turns the service off.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

// Задача ScreenSwitchByCodeTask: переключает состояние в зависимости от кода и выключает сервис
class ScreenSwitchByCodeTask implements Runnable {
    final int code;
    final ServiceCallback callback;

    ScreenSwitchByCodeTask(ServiceCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    public void run(){
        if(code==3) {
            callback.activity.switchState(MainActivity.errorState);
        }else{
            callback.activity.switchState(MainActivity.MODE_RESERVED);
        }

        // adsAdapter may be null here, so it is checked before stop.
        if(callback.activity.adsAdapter!=null) {
            callback.activity.adsAdapter.stop();
        }
        try {
            callback.activity.service2.setEnabled(false); // выключаем сервис
        } catch (RemoteException e) {
            // A failure to disable the service is only printed; the state switch above has already
            // happened.
            e.printStackTrace();
        }
    }
}
