/*
 * Draws a bar chart of GPS satellite signal strength, polling LocationManager's GPS status on each
 * draw and scheduling the next draw a second later. Each satellite gets one of twelve columns. Its
 * bar height is set by its signal-to-noise ratio, and the bar is green when the satellite is used
 * in the fix and yellow otherwise, with a white border and its PRN number below. Grid lines at 0,
 * 25, 50, 75 and 100 are drawn first, so the chart still shows when GPS is off or no status is
 * available.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;

public class SatelliteSignalView extends View {
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint fixedPaint;
    private Paint gridPaint;
    private Paint labelPaint;
    private Paint outlinePaint;
    private Paint tickPaint;
    private Paint unfixedPaint;

    /**
     * Passed back into getGpsStatus so the same status object is refilled on every draw.
     */
    GpsStatus gpsStatus = null;
    LocationManager locationManager = null;

    public SatelliteSignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatelliteSignalView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // In the layout editor no location service is fetched and only the grid is drawn.
        if (!isInEditMode()) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        this.gridPaint = new Paint();
        this.gridPaint.setColor(0xFFDDDDDD);
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0F);

        // Copy of the grid paint with a thinner stroke, used for the lines at 25, 50, 75 and 100.
        this.tickPaint = new Paint(this.gridPaint);
        this.tickPaint.setStrokeWidth(0.5F);

        this.fixedPaint = new Paint();
        this.fixedPaint.setColor(0xFF00BB00);
        this.fixedPaint.setAntiAlias(true);
        this.fixedPaint.setStyle(Paint.Style.FILL);
        this.fixedPaint.setStrokeWidth(1.0F);

        this.unfixedPaint = new Paint(this.fixedPaint);
        this.unfixedPaint.setColor(0xFFFFCC33);

        this.outlinePaint = new Paint(this.fixedPaint);
        this.outlinePaint.setStyle(Paint.Style.STROKE);

        this.borderPaint = new Paint();
        this.borderPaint.setColor(0xFFFFFFFF);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(1.0F);

        this.labelPaint = new Paint();
        this.labelPaint.setColor(0xFFFFFFFF);
        this.labelPaint.setTextSize(15.0F);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(0xFF222222);
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        // The status is polled: the chart redraws every second to follow it.
        postInvalidateDelayed(1000);

        // The baseline sits 30 px above the bottom to leave room for labels, and an SNR of 100
        // maps to 10 px from the top: with height 240, bottom is 210, scale is 2, and an SNR of 35
        // tops out at 140.
        int bottom = getHeight() - 30;
        float scale = (float) (getHeight() - 40) / 100.0F;

        paramCanvas.drawPaint(this.backgroundPaint);
        paramCanvas.drawLine(0.0F, bottom, getWidth(), bottom, this.gridPaint);

        paramCanvas.drawLine(0.0F, bottom - 100.0F * scale, getWidth(), bottom - 100.0F * scale, this.tickPaint);
        paramCanvas.drawLine(0.0F, bottom - 50.0F * scale, getWidth(), bottom - 50.0F * scale, this.tickPaint);
        paramCanvas.drawLine(0.0F, bottom - 25.0F * scale, getWidth(), bottom - 25.0F * scale, this.tickPaint);
        paramCanvas.drawLine(0.0F, bottom - 75.0F * scale, getWidth(), bottom - 75.0F * scale, this.tickPaint);

        if (null == locationManager) return;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            gpsStatus = locationManager.getGpsStatus(gpsStatus);

            if (null == gpsStatus) return;

            // The width is split into twelve whole-pixel columns with the leftover centred: width
            // 500 gives columns of 41, bars of 35 and a 4 px margin, so the first bar starts at x
            // 7.
            float columnWidth = (float) Math.floor(getWidth() / 12);
            float barWidth = columnWidth - 6.0F;
            float flow = (getWidth() - 12 * columnWidth) / 2.0F;
            int index = 0;
            for (GpsSatellite satelite : gpsStatus.getSatellites()) {
                // 3px gap on the left of each bar
                float x = index * columnWidth + flow + 3.0F;

                if (true == satelite.usedInFix())
                    paramCanvas.drawRect(0.0F + x, bottom - satelite.getSnr() * scale, barWidth + x, bottom, this.fixedPaint);
                else
                    paramCanvas.drawRect(x + 0.0F, bottom - satelite.getSnr() * scale, barWidth + x, bottom, this.unfixedPaint);

                // The white outline is drawn over whichever fill was used.
                paramCanvas.drawRect(x + 0.0F, bottom - satelite.getSnr() * scale, barWidth + x, bottom, this.borderPaint);
                paramCanvas.drawText(Integer.toString(satelite.getPrn()), barWidth / 2.0F + x, 15 + bottom, this.labelPaint);
                ++index;
            }
        }
    }
}
