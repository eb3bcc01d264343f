/*
 * Runnable that reacts to one status code from the service by updating the activity's order
 * screens. The checks run in sequence and are not exclusive, so one code can match several. Status
 * 4 hides the taxometer close button, 11 restarts the arrival timer, and 87 starts a 60-second
 * cash-button lock and opens page 14. On page 14, any status other than 100 shows a processing
 * toast. Cancelled statuses and 100 return to the main page and drop the current order. The
 * paymentTimer and handler it replaces are shared with CancelPaymentTimeout and
 * CashAcceptedButtonUpdate, which it schedules.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatusUtils;

class ServiceStatusHandler implements Runnable {

    final int status;
    final ServiceCallback callback;

    ServiceStatusHandler(ServiceCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    public void run() {
        // Handle status
        Log.d("skat", "получен статус от службы: " + this.status);
        // Status 4 clears isTaxometerOn and hides the close and receipt buttons, undoing what
        // TaxometrUpdate shows after a taxometer result.
        if (status == 4) {
            Log.d("skat", "Order in process");
            Button closeButton = (Button) callback.activity.findViewById(R.id.taxometrCloseButton);
            closeButton.setVisibility(View.GONE);
            callback.activity.updateReceiptButton(false);
            callback.activity.isTaxometerOn = false;
        }
        // Status 10 only logs.
        if (status == 10 || status == 11) {
            Log.d("skat", "Client notified");
            // Only 11 restarts the arrival timer, at freeTimeout * 60, so freeTimeout 5 gives 300.
            if (status == 11) {
                callback.activity.arrivalState.reset();
                callback.activity.arrivalState.setTime(callback.activity.freeTimeout * 60);
            }
        }
        // waiting for payment: the cash button stays locked while the countdown runs
        if (status == 87) {
            Log.d("skat", "Waiting payment");
            Button cashAcceptedButton = (Button) callback.activity.findViewById(R.id.cash_accepted_button);
            // A new countdown starts unless page 14 is already showing with a timer set. A
            // repeated 87 while waiting therefore leaves the running countdown and its 60-second
            // timeout in place.
            if (callback.activity.currentPage != 14 || callback.activity.paymentTimer == null) {
                // an earlier countdown stops here, so it does not write over the new one
                if (callback.activity.paymentTimer != null) callback.activity.paymentTimer.cancel();
                callback.activity.paymentTimer = new Timer();
                final CashAcceptedButtonUpdate cashUpdate = new CashAcceptedButtonUpdate(this, cashAcceptedButton);
                final CancelPaymentTimeout timeout = new CancelPaymentTimeout(this);
                cashAcceptedButton.setEnabled(false);
                // The countdown task is an inner class of the callback. It runs on the Timer's
                // background thread once a second, first after one second.
                callback.activity.paymentTimer.schedule(callback.new CountdownTask(cashAcceptedButton), 1000L, 1000L);
                // таймаут на 60 сек
                if (callback.activity.handler != null) {
                    // the old handler holds only the earlier countdown's timeout and button update
                    callback.activity.handler.removeCallbacksAndMessages(null);
                }
                // new Handler() binds to the calling thread's looper, so run() must execute on a
                // thread with a looper, such as the main thread, or the constructor throws.
                callback.activity.handler = new Handler();
                // Both runnables are posted to one handler with the same 60000 ms delay, so they
                // run in posting order. The timer is cancelled before the button is relabelled and
                // re-enabled.
                callback.activity.handler.postDelayed(timeout, 60000);
                callback.activity.handler.postDelayed(cashUpdate, 60000);
            }
            callback.activity.showPage(14);
        }
        // On the payment page: finish on completion, otherwise report that payment is processing
        if (callback.activity.currentPage == 14) {
            // Status 100 returns early here, so the off-page completion branch below does not also
            // run.
            if (status == 100) {
                Log.d("skat", "Order completed1");
                callback.activity.showMessage(callback.activity.getString(R.string.payment_received));
                callback.activity.showPage(MainActivity.MAIN_PAGE);
                // Hide priority indicator
                LinearLayout ll = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
                ll.setVisibility(View.GONE);
                // With the current order cleared, the order view shows currentOrder2 instead. The
                // busy flag is true only if that second order exists.
                callback.activity.setCurrentOrder(null);
                callback.activity.orderController.showOrder(callback.activity.currentOrder2);
                callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
                return;
            }
            try {
                callback.onToastMessage(callback.activity.getString(R.string.payment_processing), false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // OrderStatusUtils.isCancelled decides which codes count as cancelled. On page 14 those
        // codes first get the processing toast above and then this cleanup.
        if (OrderStatusUtils.isCancelled(status)) {
            Log.d("skat", "Order declined");
            callback.activity.showMessage(callback.activity.getString(R.string.order_cancelled));
            callback.activity.showPage(MainActivity.MAIN_PAGE);
            // Hide priority indicator
            LinearLayout ll = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            ll.setVisibility(View.GONE);
            callback.activity.setCurrentOrder(null);
            callback.activity.orderController.showOrder(callback.activity.currentOrder2);
            callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
        }
        // Reached only off page 14. Unlike the page 14 path, it shows no message.
        if (status == 100) {
            Log.d("skat", "Order completed");
            callback.activity.showPage(MainActivity.MAIN_PAGE);
            // Hide priority indicator
            LinearLayout ll = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            ll.setVisibility(View.GONE);
            callback.activity.setCurrentOrder(null);
            callback.activity.orderController.showOrder(callback.activity.currentOrder2);
            callback.activity.busyController.setBusy(callback.activity.currentOrder2 != null);
        }
    }
}
