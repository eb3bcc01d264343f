/*
 * Handles a received order. It stores the order as current, and if it still matches currentOrder2,
 * opens and refreshes the order page, clears the region marks and starts the arrival timer in
 * confirmed or unconfirmed mode. The timer length and the call and price options come from
 * preferences stored as strings.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

class OrderReceivedRunnable implements Runnable {
    private final Order order;
    private final ServiceCallback callback;

    OrderReceivedRunnable(ServiceCallback callback, Order order) {
          this.callback = callback;
          this.order = order;
    }

    public void run() {
          callback.activity.setCurrentOrder(order);

          // currentOrder is overwritten with currentOrder2 even when that is null, unlike
          // OrderDisplayRunnable, which copies only non-null values.
          callback.activity.currentOrder = callback.activity.currentOrder2;
          Log.d("skat", "Получен заказ " + order.getSource().toString());

          Order currentOrder = callback.activity.currentOrder2;

          // Processing stops when currentOrder2 is null after setCurrentOrder.
          if(currentOrder == null) return;

          // Полученный заказ должен совпадать с текущим
          if (!currentOrder.isActive() && !order.isActive()
                  || !callback.activity.currentOrder2.getId().equals(order.getId())) {
                // The order is ignored when neither it nor the current order is active, or when
                // their ids differ. Because && binds tighter than ||, either case alone is enough;
                // the ids are compared with equals.
                Log.d("skat", "Order is not current anymore. Ignore");
                return;
          }

          callback.activity.prepareOrderScreen();

          callback.activity.showPage(MainActivity.ORDER_PAGE);
          callback.activity.updateOrderScreen();

          callback.activity.regionAdapter.clearMarks();

          // timeselect_timeout is stored as a string, 15 by default, and parsed with
          // Integer.parseInt; a non-numeric value throws NumberFormatException and ends run before
          // the timer starts.
          Integer timeout = Integer.parseInt(callback.activity.preferences.
                  getString("timeselect_timeout", "15"));
          // Both flags count as on only for the exact string 1.
          boolean callEnabled = callback.activity.preferences.getString("call_enable", "0").equals("1");
          boolean hidePrice = callback.activity.preferences.getString("hide_price", "0").equals("1");

          callback.activity.orderController.setOrder(callback.activity.currentOrder2);

          // A confirmed order hides the time selection. Both branches reset arrivalState, set its
          // confirmed flag and start it with the same timeout, so only the controls and the flag
          // differ.
          if(order.isConfirmed()) {
                // Заказ уже подтвержден: выбор времени не показываем
                callback.activity.orderController.showArrivalControls(false, hidePrice, callEnabled);
                Log.d("skat", "Заказ уже подтвержден, не показываем выбор времени");

                callback.activity.arrivalState.reset();
                callback.activity.arrivalState.setConfirmed(true);

                callback.activity.arrivalState.start(timeout);
          } else {
                callback.activity.orderController.showArrivalControls(true, hidePrice, callEnabled);
                Log.d("skat", "Запускаем таймер " + timeout);

                callback.activity.arrivalState.reset();
                callback.activity.arrivalState.setConfirmed(false);

                callback.activity.arrivalState.start(timeout);
          }
    }
}
