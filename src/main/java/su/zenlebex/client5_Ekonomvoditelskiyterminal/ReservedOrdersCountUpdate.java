/*
 * Runnable that shows the reserved-order count on screen and passes it to the busy controller.
 * When the reserv_dontsend setting is on, the controller receives 0 while the screen still shows
 * the real count.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.TextView;

final class ReservedOrdersCountUpdate implements Runnable {
    final ServiceCallback callback;
    final int count;

    ReservedOrdersCountUpdate(ServiceCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    public void run() {
        ((TextView) callback.activity.findViewById(R.id.resOrdersCount)).setText(String.format("%d", this.count));
        if (callback.activity.getBooleanSetting("reserv_dontsend", false)) {
            callback.activity.busyController.setReservedCount(0);
        } else {
            callback.activity.busyController.setReservedCount(this.count);
        }
    }
}
