/*
 * Runnable posted 60 seconds after a wait-for-payment status to cancel the activity's payment
 * countdown timer.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class CancelPaymentTimeout implements Runnable {
    final ServiceStatusHandler statusHandler;

    CancelPaymentTimeout(ServiceStatusHandler handler) {
        this.statusHandler = handler;
    }

    public final void run() {
        statusHandler.callback.activity.paymentTimer.cancel();
    }
}
