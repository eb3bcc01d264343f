/*
 * Refreshes the taxometer screen from one set of values the service reported, running on the
 * handler thread that ServiceCallback posts to. It first points the route view at the source,
 * destination and waypoints of the activity's currentOrder2. It then fills the panel: button
 * visibility, pause state, stand and total time, distance, speed, price, currency, discount and
 * rate labels. The two parts sit in separate try blocks, so a failure in the route view still lets
 * the panel update, and an exception inside the panel block skips only the lines after it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;

class TaxometrUpdateTask implements Runnable {

    final ServiceCallback callback;
    /**
     * Values are copied once in the constructor and only read in run(), so each task shows exactly
     * the snapshot it was built with.
     */
    private final boolean running;
    private final int stopCount;
    private final boolean paused;
    private final int standTime;
    private final float distance;
    private final long price;
    private final String kmCost;
    private final String rateName;
    private final String discount;
    private final float speed;
    private final int totalTime;
    private final String standCost;

    TaxometrUpdateTask(ServiceCallback callback, boolean running, boolean paused, int standTime, int totalTime, float distance, int stopCount, float speed, long price, String discount, String rateName, String kmCost, String standCost) {
        this.callback = callback;
        this.running = running;
        this.distance = distance;
        this.speed = speed;
        this.paused = paused;
        this.standTime = standTime;
        this.stopCount = stopCount;
        this.price = price;
        this.kmCost = kmCost;
        this.rateName = rateName;
        this.discount = discount;
        this.totalTime = totalTime;
        this.standCost = standCost;
    }

    @Override
    public void run() {
        RouteToggleView taxometrRouteView;
        try {
            taxometrRouteView = (RouteToggleView) callback.activity.findViewById(R.id.taxRoutePointsView);
            Order order = callback.activity.currentOrder2;
            // With no current order the route view keeps whatever points it showed before.
            if (order != null) {
                taxometrRouteView.setSrc(order.getSource());
                taxometrRouteView.setDst(callback.activity.currentOrder2.getDestination());
                taxometrRouteView.setWaypoints(callback.activity.currentOrder2.getWaypoints());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            final LinearLayout taxometrBg  = (LinearLayout) callback.activity.findViewById(R.id.taxometrBg);
            final TextView priceLabel = (TextView)callback.activity.findViewById(R.id.priceLabel);
            final TextView currency = (TextView)callback.activity.findViewById(R.id.currency);
            final TextView stopPauseTextView = (TextView)callback.activity.findViewById(R.id.stopPauseTextView);
            final TextView standTimeTextView = (TextView)callback.activity.findViewById(R.id.standTimeTextView);
            final TextView totalTimeTextView = (TextView)callback.activity.findViewById(R.id.totalTimeTextView);
            final TextView distanceTextView = (TextView)callback.activity.findViewById(R.id.distanceTextView);
            final TextView discountTextView = (TextView)callback.activity.findViewById(R.id.discountTextView);
            final Button standActivateButton = (Button)callback.activity.findViewById(R.id.standActivateButton);
            final Button taxometrPauseButton = (Button)callback.activity.findViewById(R.id.taxometrPauseButton);
            int seconds;
            if (running) {
                standActivateButton.setVisibility(View.VISIBLE);
            } else {
                standActivateButton.setVisibility(View.GONE);
            }

            // This only ever shows the pause button; when showPauseButton is false the button
            // keeps its existing visibility.
            if (callback.activity.showPauseButton) {
                taxometrPauseButton.setVisibility(View.VISIBLE);
            }

            // stop pause
            if (paused) {
                // While paused, the background is disabled and the selected button reads start, so
                // the button always offers the opposite of the current state.
                taxometrBg.setEnabled(false);
                taxometrPauseButton.setSelected(true);
                taxometrPauseButton.setText(R.string.start);
            } else {
                taxometrBg.setEnabled(true);
                taxometrPauseButton.setSelected(false);
                taxometrPauseButton.setText(R.string.pause);
            }

            // Seconds are split into hh:mm:ss. For example, standTime 3725 gives 3725 % 60 = 5,
            // 3725 / 60 % 60 = 2 and 3725 / 3600 = 1, shown as 01:02:05. Hours are not wrapped, so
            // values past 99 hours show three digits.
            seconds = standTime % 60;
            int minutes = (standTime / 60) % 60;
            int hours = standTime / 3600;
            int sec = totalTime % 60;
            int min = (totalTime / 60) % 60;
            int hour = totalTime / 3600;
            standTimeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            totalTimeTextView.setText(String.format("%02d:%02d:%02d", hour, min, sec));
            // distance is taken in metres here, so 1500 becomes 1.50 km. String.format uses the
            // default locale, so the decimal separator may be a comma.
            distanceTextView.setText(String.format("%.2f km", distance/1000.0f));
            // Speed is rounded to whole km/h; for example, 5 stops at 42.6 gives 5 (43 km/h).
            stopPauseTextView.setText(String.format("%d (%.0f km/h)", stopCount, speed));
            Log.v("skat", String.format("Обновление цены: %.2f (%s)", price/100d, price%100L));

            // цена в копейках: целые рубли показываем без дробной части
            if (price%100L == 0L) priceLabel.setText(String.valueOf((int) price / 100));
            else priceLabel.setText(String.format("%.2f", price/100d));
            // currencySettings is refreshed on every update before its currency is read.
            callback.activity.currencySettings = CurrencySettings.getInstance(callback.activity.getApplicationContext());
            currency.setText(callback.activity.currencySettings.currency);
            // A null discount hides the label with INVISIBLE, which keeps its space in the layout
            // so the neighbouring views do not shift.
            if (null != discount) {
                discountTextView.setVisibility(View.VISIBLE);
                discountTextView.setText(discount);
            } else {
                discountTextView.setVisibility(View.INVISIBLE);
            }
            TextView distanceCostTextView = ((TextView) callback.activity.findViewById(R.id.kmCostLabel));
            TextView standCostTextView = ((TextView) callback.activity.findViewById(R.id.standCostLabel));
            ((Button) callback.activity.findViewById(R.id.rateName)).setText(rateName);
            // km_label and stand_label are format strings that take the cost text as their
            // argument.
            distanceCostTextView.setText(String.format(callback.activity.getString(R.string.km_label), kmCost));
            standCostTextView.setText(String.format(callback.activity.getString(R.string.stand_label), standCost));
        } catch (Exception e){
            Log.d("skat", "!!!! Проблемы обновления таксометра");
            e.printStackTrace();
            Log.d("skat", e.getStackTrace().toString());
        }
    }
}
