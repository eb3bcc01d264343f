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
    private final boolean an;
    private final int queuePosition;
    private final boolean st;
    private final int orderTime;
    private final float cdt;
    private final long decimal;
    private final String s;
    private final String whereToGo;
    private final String endTime;
    private final float stopTimeTextView;
    private final int totalDistance;
    private final String station;

    /**
     * Values arrive positionally from onTaxometrUpdated. st is the paused flag, orderTime the
     * stand time in seconds, totalDistance the total time in seconds, cdt the distance in metres,
     * queuePosition the stop count, stopTimeTextView the speed, decimal the price, endTime the
     * discount, whereToGo the rate name, s the km cost and station the stand cost.
     */
    TaxometrUpdateTask(ServiceCallback callback, boolean an, boolean st, int orderTime, int totalDistance, float cdt, int queuePosition, float stopTimeTextView, long decimal, String endTime, String whereToGo, String s, String station) {
        this.callback = callback;
        this.an = an;
        this.cdt = cdt;
        this.stopTimeTextView = stopTimeTextView;
        this.st = st;
        this.orderTime = orderTime;
        this.queuePosition = queuePosition;
        this.decimal = decimal;
        this.s = s;
        this.whereToGo = whereToGo;
        this.endTime = endTime;
        this.totalDistance = totalDistance;
        this.station = station;
    }

    @Override
    public void run() {
        RouteToggleView taxometrRouteView;
        // This block has its own try, so a failure filling the route view does not stop the meter
        // update below.
        try {
            taxometrRouteView = (RouteToggleView) callback.activity.findViewById(R.id.taxRoutePointsView);
            Order order = callback.activity.currentOrder2;
            // Without a current order, the route view keeps whatever it last showed.
            if (order != null) {
                taxometrRouteView.setSrc(order.getSource());
                taxometrRouteView.setDst(callback.activity.currentOrder2.getDestination());
                taxometrRouteView.setWaypoints(callback.activity.currentOrder2.getWaypoints());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Any failure here, such as a missing view, is logged and the rest of this block is
        // skipped.
        try {
            final LinearLayout taxometrBg  = (LinearLayout) callback.activity.findViewById(R.id.taxometrBg);
            final TextView priceLabel = (TextView)callback.activity.findViewById(R.id.priceLabel);
            final TextView currency = (TextView)callback.activity.findViewById(R.id.currency);
            final TextView stopPauseTextView = (TextView)callback.activity.findViewById(R.id.stopPauseTextView);
            final TextView timeTextView = (TextView)callback.activity.findViewById(R.id.standTimeTextView);
            final TextView speedTextView = (TextView)callback.activity.findViewById(R.id.totalTimeTextView);
            final TextView distanceTextView = (TextView)callback.activity.findViewById(R.id.distanceTextView);
            final TextView discountTextView = (TextView)callback.activity.findViewById(R.id.discountTextView);
            final Button standActivateButton = (Button)callback.activity.findViewById(R.id.standActivateButton);
            final Button taxometrPauseButton = (Button)callback.activity.findViewById(R.id.taxometrPauseButton);
            int seconds;
            if (an) {
                standActivateButton.setVisibility(View.VISIBLE);
            } else {
                standActivateButton.setVisibility(View.GONE);
            }

            // This only shows the pause button and never hides it.
            if (callback.activity.flag) {
                taxometrPauseButton.setVisibility(View.VISIBLE);
            }

            // stop pause
            if (st) {
                taxometrBg.setEnabled(false);
                taxometrPauseButton.setSelected(true);
                taxometrPauseButton.setText(R.string.start);
            } else {
                taxometrBg.setEnabled(true);
                taxometrPauseButton.setSelected(false);
                taxometrPauseButton.setText(R.string.pause);
            }

            // Example: 3725 s gives 01:02:05. Hours are not wrapped, and %02d pads but does not
            // truncate, so 100 h and more prints three digits.
            seconds = orderTime % 60;
            int minutes = (orderTime / 60) % 60;
            int hours = orderTime / 3600;
            // This formats total time in seconds, the same way as above.
            int sec = totalDistance % 60;
            int min = (totalDistance / 60) % 60;
            int hour = totalDistance / 3600;
            timeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            speedTextView.setText(String.format("%02d:%02d:%02d", hour, min, sec));
            // Metres are converted to kilometres, e.g. 1500 gives "1.50 km". String.format uses
            // the default locale, so the separator may be a comma.
            distanceTextView.setText(String.format("%.2f km", cdt/1000.0f));
            stopPauseTextView.setText(String.format("%d (%.0f km/h)", queuePosition, stopTimeTextView));
            Log.v("skat", String.format("Обновление цены: %.2f (%s)", decimal/100d, decimal%100L));

            // цена в копейках: целые рубли показываем без дробной части
            if (decimal%100L == 0L) priceLabel.setText(String.valueOf((int) decimal / 100));
            else priceLabel.setText(String.format("%.2f", decimal/100d));
            // clientManager is refreshed on every update before its currency is read.
            callback.activity.clientManager = BackgroundTask.getInstance(callback.activity.getApplicationContext());
            currency.setText(callback.activity.clientManager.currency);
            // With no discount, INVISIBLE hides the label but keeps its layout space.
            if (null != endTime) {
                discountTextView.setVisibility(View.VISIBLE);
                discountTextView.setText(endTime);
            } else {
                discountTextView.setVisibility(View.INVISIBLE);
            }
            TextView distanceCostTextView = ((TextView) callback.activity.findViewById(R.id.kmCostLabel));
            TextView standCostTextView = ((TextView) callback.activity.findViewById(R.id.standCostLabel));
            ((Button) callback.activity.findViewById(R.id.rateName)).setText(whereToGo);
            distanceCostTextView.setText(String.format(callback.activity.getString(R.string.km_label), s));
            standCostTextView.setText(String.format(callback.activity.getString(R.string.stand_label), station));
        } catch (Exception e){
            Log.d("skat", "!!!! Проблемы обновления таксометра");
            e.printStackTrace();
            Log.d("skat", e.getStackTrace().toString());
        }
    }
}
