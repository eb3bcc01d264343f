/*
 * Runnable that shows a taxometer result: the total in the price label and a multi-line details
 * text of raw price, markup, discount and waiting time. Markup and discount lines appear only when
 * an order is given and the amount is nonzero. It then swaps the pause button for the close button
 * and enables the receipt button, which status 4 in ServiceStatusHandler hides again.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

class TaxometrUpdate implements Runnable {
    final TaxometrResult result;
    final int waitSeconds;
    final Order pendingOrder;
    final ServiceCallback callback;

    TaxometrUpdate(ServiceCallback callback, TaxometrResult result, int waitSeconds, Order order) {
        this.callback = callback;
        this.result = result;
        this.waitSeconds = waitSeconds;
        this.pendingOrder = order;
    }

    public void run() {
        TextView priceView = (TextView) callback.activity.findViewById(R.id.priceLabel);
        TextView discountView = (TextView) callback.activity.findViewById(R.id.discountTextView);
        LinearLayout border = (LinearLayout) callback.activity.findViewById(R.id.taxometrBg);
        double price = result.getTotal().doubleValue();
        // A whole total prints without decimals, so 250.0 gives "250". Any other total uses two
        // decimals, so 249.5 gives "249.50", with the decimal separator of the default locale.
        String priceText = price % 1.0D == 0.0D ? String.valueOf((int) price) : String.format("%.2f", new Object[]{Double.valueOf(price)});
        String rawPriceText = null;
        String waitText = null;
        if (waitSeconds > 0) {
            // The wait is split into minutes and seconds, so 125 seconds gives 02:05. Minutes are
            // not capped at 59, so 3700 seconds gives 61:40. A wait of zero or less leaves
            // waitText null.
            int seconds = waitSeconds % 60;
            int minutes = waitSeconds / 60;
            waitText = String.format(callback.activity.getString(R.string.wait_time) + ": %02d:%02d", new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)});
        }
        String markupText = "";
        String discountText = "";
        if (pendingOrder != null) {
            if (result.markup.signum() != 0) {
                markupText = String.format("%s: %.2f%s", new Object[]{callback.activity.getString(R.string.markup), Double.valueOf(result.markup.doubleValue()), callback.activity.currencySettings.currency});
            }

            Double rawPrice = result.getRawPrice().doubleValue();
            if (result.discount.signum() != 0) {
                // The discount BigDecimal goes to %.2f directly, which Formatter accepts for
                // BigDecimal. The raw price line appears only together with a nonzero discount.
                discountText = String.format("%s: %.2f%s", new Object[]{callback.activity.getString(R.string.discount), result.discount, callback.activity.currencySettings.currency});
                rawPriceText = String.format("%s: %.2f%s", new Object[]{callback.activity.getString(R.string.raw_price), rawPrice, callback.activity.currencySettings.currency});
            }
        }

        // skipNulls drops the raw price and wait lines when they were never set.
        String details = Joiner.on("\n").skipNulls().join(rawPriceText, markupText, discountText, waitText);
        priceView.setText(priceText);
        discountView.setText(details);
        border.setEnabled(true);
        ((Button) callback.activity.findViewById(R.id.taxometrPauseButton)).setVisibility(View.GONE);
        ((Button) callback.activity.findViewById(R.id.taxometrCloseButton)).setVisibility(View.VISIBLE);
        callback.activity.updateReceiptButton(true);
    }
}
