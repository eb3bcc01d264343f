/*
 * Runnable that adds a saved order to the reserved-orders adapter and readjusts the reserved list
 * heights. If the order's id equals pendingOrderId, it then calls the callback's onPreorderBound
 * with false.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

// Задача OrderConfirmSaveTask: добавляет заказ в список предварительных и обрабатывает его, если он ожидается
class OrderConfirmSaveTask implements Runnable {
    final Order order;
    final ServiceCallback callback;

    OrderConfirmSaveTask(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run(){
        try {
            callback.activity.myReservedAdapter.add(order);
            callback.activity.adjustReservListHeights();
        }catch(Exception ec){
            ec.printStackTrace();
        }
        if(order.getId().equals(callback.activity.pendingOrderId)) {
            try {
                callback.onPreorderBound(order, false);
            }catch(RemoteException re){re.printStackTrace();}
        }
    }
}
