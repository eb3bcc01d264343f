/*
 * Runnable that acknowledges the session prompt to the remote service and then shows the session
 * ask dialog with the message, the amount and the integer fee. A RemoteException is printed, and
 * the dialog is shown anyway.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

final class PaymentConfirmWithFee implements Runnable {
    final ServiceCallback callback;
    final double amount;
    final int fee;
    final String message;

    PaymentConfirmWithFee(ServiceCallback callback, String message, double amount, int fee) {
        this.callback = callback;
        this.message = message;
        this.amount = amount;
        this.fee = fee;
    }

    public void run() {
        try {
            callback.activity.service2.acknowledgeSessionPrompt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        callback.activity.showSessionAskDialog(message, amount, fee);
    }
}
