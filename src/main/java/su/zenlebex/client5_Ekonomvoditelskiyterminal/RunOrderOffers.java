package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.util.Log;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

/**
 * Заказ вдогонку (ORDONRUNJSON, пока идёт таксометр): передаётся экрану, который показывает его
 * карточкой OrderOnTheRunLayout. delayed - второй параметр команды ("1"): карточка не
 * показывается, заказ сразу берётся. Отказ водителя (reject) уходит серверу как $RJCT;id;MANUAL,
 * сохранённый заказ удаляется; взятый заказ (accept) уходит как $CFRM;id[;минуты].
 */
public class RunOrderOffers {

    private final SkatService service;
    // Заказ на карточке: пока водитель его не взял и не отклонил, карточка пропускает другие предложения
    private Order offered;

    public RunOrderOffers(SkatService service) {
        this.service = service;
    }

    public void offer(Order order, boolean delayed) {
        try {
            for (ClientCallback listener : service.getActiveListeners()) {
                listener.onOrderOnTheRun(order, delayed);
                if (offered == null) offered = order;
            }
        } catch (RemoteException e) {
            Log.e("skat", "Не удалось предложить заказ вдогонку", e);
        } finally {
            service.finishBroadcasts();
        }
    }

    public void reject() {
        if (offered == null) return;
        service.sendCommand(String.format("$RJCT;%s;MANUAL", offered.getId()));
        service.database.orders.delete(offered.getId());
        offered = null;
    }

    public void accept(Integer orderId, Integer wait) {
        service.sendCommand("$CFRM;" + orderId + (wait != null ? ";" + wait : ""));
        offered = null;
    }
}
