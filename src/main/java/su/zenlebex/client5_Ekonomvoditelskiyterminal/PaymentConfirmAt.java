/*
 * Runnable that acknowledges the session prompt to the remote service and then shows the session
 * billing dialog with the message, the amount and a parsed date. A failed acknowledgement is
 * printed and does not stop the dialog.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

import java.util.Date;

import org.joda.time.DateTime;

final class PaymentConfirmAt implements Runnable {
    final ServiceCallback callback;
    final double amount;
    final String dateText;
    final String message;

    PaymentConfirmAt(ServiceCallback callback, String dateText, String message, double amount) {
        this.callback = callback;
        this.dateText = dateText;
        this.message = message;
        this.amount = amount;
    }

    public void run() {
        try {
            callback.activity.service2.acknowledgeSessionPrompt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Parse to Date
        DateTime dateTime = new DateTime(dateText);
        // Joda parsed dateText above as ISO 8601 text. A malformed string throws
        // IllegalArgumentException there, so the billing dialog is not shown.
        Date date = dateTime.toDate();
        callback.activity.showSessionBillingDialog(message, amount, date);
    }
}
