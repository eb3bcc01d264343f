/*
 * Shows the activity's GPS-disabled dialog; an Exception thrown while showing it is caught and
 * dropped, so it does not propagate out of run.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class GpsDisabledDialogTask implements Runnable {

    private final ServiceCallback callback;

    GpsDisabledDialogTask(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            callback.activity.showGpsDisabledDialog();
        } catch (Exception ignored) {
        }
    }
}
