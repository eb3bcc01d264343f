/*
 * Fires twenty seconds after ReceiptWaitTask shows the receipt dialog; if the dialog is still open
 * it is cancelled and a long toast reports the failure, otherwise nothing happens.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.Toast;

class ReceiptTimeoutTask implements Runnable {
    private final ReceiptWaitTask receiptWaitTask;

    ReceiptTimeoutTask(ReceiptWaitTask receiptWaitTask) {
        this.receiptWaitTask = receiptWaitTask;
    }

    public void run() {
        if (this.receiptWaitTask.callback.activity.receiptDialog.isShowing()) {
            this.receiptWaitTask.callback.activity.receiptDialog.cancel();
            Toast.makeText(this.receiptWaitTask.callback.activity, this.receiptWaitTask.callback.activity.getString(R.string.check_register_fail), Toast.LENGTH_LONG).show();

        }
    }
}
