/*
 * Runnable that shows an order's details with the confirm panel visible and the action panel
 * hidden. It then moves the ViewFlipper to child 12 unless that child is already shown.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

// Задача OrderScreenShowTask: показывает данные заказа с панелью подтверждения и переходит на экран 12
class OrderScreenShowTask implements Runnable {
    final Order order;
    final ServiceCallback callback;

    OrderScreenShowTask(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run(){

        callback.activity.showOrderDetails(order);
        LinearLayout resConfirmLayout = (LinearLayout)callback.activity.findViewById(R.id.resConfirmLayout);
        LinearLayout resOrderActionLayout = (LinearLayout)callback.activity.findViewById(R.id.resOrderActionLayout);
        resConfirmLayout.setVisibility(View.VISIBLE);
        resOrderActionLayout.setVisibility(View.GONE);

        ViewFlipper vf = (ViewFlipper) callback.activity.findViewById(R.id.ViewFlipper);
        // The index is read from the flipper itself, not from the activity's currentPage field.
        Integer currentPage = vf.getDisplayedChild();
        Log.d("skat", "\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u044d\u043a\u0440\u0430\u043d: "+currentPage);
        // When child 12 is already shown, backMapping is left alone. A repeated call therefore
        // keeps the earlier return page instead of mapping 12 to itself.
        if(currentPage!=12) {
            // запоминаем, на какой экран вернуться
            callback.activity.backMapping.put(12, currentPage);
            callback.activity.showPage(12);
        }

    }
}
