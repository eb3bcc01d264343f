/*
 * Runnable that sets the activity's arrival timer to the given number of seconds, the same call
 * ButtonsUpdate makes with its slots value.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class TimerSetRunnable implements Runnable {
    final int seconds;
    final ServiceCallback callback;

    TimerSetRunnable(ServiceCallback callback, int seconds) {
        this.callback = callback;
        this.seconds = seconds;
    }

    public void run() {
        callback.activity.arrivalState.setTime(this.seconds);
    }
}
