/*
 * Shows a rate change in the UI. The rate button gets the rate name, and the per-km and standing
 * cost labels are filled through the km_label and stand_label format strings.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

class RateLabelRunnable implements Runnable {

    private final String rateName;
    private final String kmCost;
    private final String standCost;
    private final ServiceCallback callback;

    RateLabelRunnable(ServiceCallback callback, String rateName, String kmCost, String standCost) {
        this.callback = callback;
        this.rateName = rateName;
        this.kmCost = kmCost;
        this.standCost = standCost;
    }

    public void run() {
          Log.d("skat", "Меняем тариф в ui на " + rateName);

          TextView kmTextView = (TextView) callback.activity.findViewById(R.id.kmCostLabel);
          TextView standTextView = (TextView) callback.activity.findViewById(R.id.standCostLabel);

          Button rateButton = (Button) callback.activity.findViewById(R.id.rateName);

          rateButton.setText(this.rateName);
          // The costs are passed as the received strings, unparsed and unrounded, as the single
          // argument of each format string.
          kmTextView.setText(String.format(callback.activity.getString(R.string.km_label),kmCost));
          standTextView.setText(String.format(callback.activity.getString(R.string.stand_label), standCost));
    }
}
