/*
 * Calls applySettings on the callback's activity, which rereads the free timeout, the autoreg
 * checkbox and the options menu from preferences.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Reapplies the activity settings.
 */
class ApplySettingsRunnable implements Runnable {

    private final ServiceCallback callback;

    ApplySettingsRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.applySettings();
    }
}
