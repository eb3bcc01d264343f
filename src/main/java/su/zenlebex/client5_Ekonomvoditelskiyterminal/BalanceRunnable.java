/*
 * Shows the balance from the service in the balanceStatus view, formatted with the current
 * currency's balanceFormat.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.TextView;

class BalanceRunnable implements Runnable {

    private final ServiceCallback callback;
    private final String balance;

    BalanceRunnable(ServiceCallback callback, String balance) {
        this.callback = callback;
        this.balance = balance;
    }

    public void run() {
        TextView balanceStatusView = (TextView) callback.activity.findViewById(R.id.balanceStatus);
        // The balance string is parsed with Double.valueOf so the format receives a Double; text
        // that is not a number makes Double.valueOf throw NumberFormatException.
        balanceStatusView.setText(String.format(callback.activity.getCurrency().balanceFormat, Double.valueOf(balance)));
    }
}
