/*
 * Advances a CountdownTask by one tick. seconds is decremented before the label is built, so a
 * task holding 10 shows the cash_accepted text followed by (9).
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class CountdownRunnable implements Runnable {

    private final ServiceCallback.CountdownTask task;

    CountdownRunnable(ServiceCallback.CountdownTask task) {
        this.task = task;
    }

    public void run() {
        task.seconds--;
        task.button.setText(String.format("%s (%s)", task.callback.activity.getString(R.string.cash_accepted), task.seconds));
    }
}
