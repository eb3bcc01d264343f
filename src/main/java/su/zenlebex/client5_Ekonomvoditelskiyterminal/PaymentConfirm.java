/*
 * Runnable that acknowledges the session prompt to the remote service and then shows the
 * start-session dialog with the message and amount. A RemoteException from the acknowledgement is
 * printed, and the dialog still shows.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

final class PaymentConfirm implements Runnable {
    final ServiceCallback callback;
    final double amount;
    final String message;

    PaymentConfirm(ServiceCallback callback, String message, double amount) {
        this.callback = callback;
        this.message = message;
        this.amount = amount;
    }

    public void run() {
        try {
            callback.activity.service2.acknowledgeSessionPrompt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        callback.activity.showStartSessionDialog(message, amount);
    }
}
