/*
 * Runnable that passes one busy flag to the activity's setBusy and does nothing else.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class BusyFlagTask implements Runnable {
    final boolean flag;
    final ServiceCallback callback;

    BusyFlagTask(ServiceCallback callback, boolean flag) {
        this.callback = callback;
        this.flag = flag;
    }

    public void run(){
        callback.activity.setBusy(flag);
    }
}
