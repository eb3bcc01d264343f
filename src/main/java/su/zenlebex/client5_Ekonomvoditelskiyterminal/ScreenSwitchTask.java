package su.zenlebex.client5_Ekonomvoditelskiyterminal;

// Задача ScreenSwitchTask: переключает активность в состояние занятости
class ScreenSwitchTask implements Runnable {
    final ServiceCallback callback;

    ScreenSwitchTask(ServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Always moves the activity to busyState.
     */
    public void run(){
        callback.activity.switchState(MainActivity.busyState);
    }
}
