/*
 * Runnable posted together with the payment timeout that relabels the cash button with the
 * cash-accepted text and re-enables it, ending the lock set when payment waiting began.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.Button;

final class CashAcceptedButtonUpdate implements Runnable {
    final Button button;
    final ServiceStatusHandler statusHandler;

    CashAcceptedButtonUpdate(ServiceStatusHandler handler, Button button) {
        this.statusHandler = handler;
        this.button = button;
    }

    @Override
    public void run() {
        button.setText(statusHandler.callback.activity.getString(R.string.cash_accepted));
        button.setEnabled(true);
    }
}
