package su.zenlebex.client5_Ekonomvoditelskiyterminal;

// Задача ScreenSwitchTask: переключает активность в состояние занятости
class ScreenSwitchTask implements Runnable {
    final ServiceCallback callback;

    ScreenSwitchTask(ServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Always moves the activity to busyState. A region list emptied by a lost connection comes
     * back from the stored regions file.
     */
    public void run(){
        callback.activity.switchState(MainActivity.busyState);
        if (callback.activity.regionAdapter.isEmpty()) callback.activity.regionAdapter.reload();
    }
}
