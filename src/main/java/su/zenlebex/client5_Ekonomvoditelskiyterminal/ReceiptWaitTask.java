/*
 * Shows the receipt progress dialog and schedules ReceiptTimeoutTask to close it after 20000 ms if
 * it is still showing.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class ReceiptWaitTask implements Runnable {
    final ServiceCallback callback;

    ReceiptWaitTask(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.receiptDialog.setMessage("Генерируем чек...");
        callback.activity.receiptDialog.show();
        // new Handler() binds to the looper of the thread running run(), so the timeout is
        // delivered on that same thread; each run schedules its own timeout.
        new android.os.Handler().postDelayed(new ReceiptTimeoutTask(this), 20000);
    }
}
