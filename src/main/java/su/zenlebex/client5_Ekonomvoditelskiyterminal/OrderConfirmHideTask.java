/*
 * Runnable that shows an order's details with the action panel visible and the confirm panel
 * hidden. It does the reverse of OrderScreenShowTask's panel step and does not change the page.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.LinearLayout;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

// Показывает данные заказа без панели подтверждения
class OrderConfirmHideTask implements Runnable {
    final Order order;
    final ServiceCallback callback;

    OrderConfirmHideTask(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run(){
        callback.activity.showOrderDetails(order);

        LinearLayout resConfirmLayout = (LinearLayout)callback.activity.findViewById(R.id.resConfirmLayout);
        LinearLayout resOrderActionLayout = (LinearLayout)callback.activity.findViewById(R.id.resOrderActionLayout);

        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        resConfirmLayout.setVisibility(View.GONE);
        resOrderActionLayout.setVisibility(View.VISIBLE);
    }
}
