package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Пропускает повторные нажатия в течение заданного интервала после обработанного нажатия.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long interval;
    private long lastClick;
    private boolean clicked;

    public DebouncedClickListener(long interval) {
        this.interval = interval;
    }

    /**
     * @return true, если нажатие обработано и следующие нажатия нужно гасить в течение интервала.
     */
    public abstract boolean onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClick < interval) return;
        if (onDebouncedClick(v)) {
            clicked = true;
            lastClick = now;
        }
    }
}
