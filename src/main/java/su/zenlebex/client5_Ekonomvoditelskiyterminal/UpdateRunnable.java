package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Reapplies the activity settings.
 */
class UpdateRunnable implements Runnable {

    private final ServiceCallback callback;

    UpdateRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.applySettings();
    }
}
