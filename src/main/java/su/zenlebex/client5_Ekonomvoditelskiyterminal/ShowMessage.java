/*
 * Runnable that passes a service message unchanged to the activity's showMessage for display.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

final class ShowMessage implements Runnable {
    final ServiceCallback callback;
    final String message;

    ShowMessage(ServiceCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    public void run() {
        callback.activity.showMessage(this.message);
    }
}
