package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Shows the login dialog (asklogin): the service connects with what the driver enters.
 */
class LoginDialogTask implements Runnable {

    private final ServiceCallback callback;

    LoginDialogTask(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.showLoginDialog();
    }
}
