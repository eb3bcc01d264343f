/*
 * Runnable that shows an updated preorder. Like PreorderBindTask, it stores the order id in
 * pendingOrderId, asks the service to bind it and fills the reservation views, then shows the
 * action panel instead of the confirm panel. It always announces the update with a message
 * carrying the order time and a sound, and it never asks the service to refresh status.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Client;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

// Задача PreorderUpdateTask: выводит информацию об обновленном предварительном заказе
class PreorderUpdateTask implements Runnable {
    final Order order;
    final ServiceCallback callback;

    PreorderUpdateTask(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run(){
        callback.activity.pendingOrderId = order.getId();
        try {
            // A RemoteException from the bind is only printed, and the views are still filled.
            callback.activity.service2.bindPreorder(callback.activity.pendingOrderId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        TextView resClientTextView = (TextView)callback.activity.findViewById(R.id.resClientTextView);
        TextView resSrcLatLngTextView = (TextView)callback.activity.findViewById(R.id.resSrcLatLngTextView);
        TextView resTimeTextView = (TextView)callback.activity.findViewById(R.id.resTimeTextView);
        TextView resCommentTextView = (TextView) callback.activity.findViewById(R.id.resCommentTextView);
        RouteToggleView resRoutePointsView = (RouteToggleView) callback.activity.findViewById(R.id.resRoutePointsView);
        LinearLayout resConfirmLayout = (LinearLayout)callback.activity.findViewById(R.id.resConfirmLayout);
        LinearLayout resOrderActionLayout = (LinearLayout)callback.activity.findViewById(R.id.resOrderActionLayout);
        TextView resExtrasTextView = (TextView) callback.activity.findViewById(R.id.resExtrasTextView);
        resExtrasTextView.setText(order.getExtrasText(callback.activity.extras));
        // Null or empty extras text hides the view; any other text shows it.
        if (StringUtils.isEmpty(resExtrasTextView.getText() != null ? resExtrasTextView.getText().toString() : null)) {
            resExtrasTextView.setVisibility(View.GONE);
        } else {
            resExtrasTextView.setVisibility(View.VISIBLE);
        }

        Place src = order.getSource();
        if(src!=null) {
            if(src.getLatitude()!=null) {
                // Parts are joined with ";" and nulls are skipped, so a missing longitude leaves
                // only the latitude.
                resSrcLatLngTextView.setText(Joiner.on(";").skipNulls().join(src.getLatitude(), src.getLongitude()));
            }else{
                // A source without latitude blanks the field; with no source at all the field
                // keeps its old text.
                resSrcLatLngTextView.setText("");
            }
        }

        resRoutePointsView.reset();
        resRoutePointsView.setSrc(src);
        Client client = order.getClient();

        if(client != null){
            String ctype = null;
            if(client.isCounterparty()) {
                ctype = client.getCounterpartyName();
                // An empty counterparty name falls back to the generic counterparty string.
                if (StringUtils.isEmpty(ctype)) ctype = callback.activity.getString(R.string.counterparty);
            }
            // Null name, phone or type are skipped, e.g. a private client with name and phone
            // shows "name, phone".
            resClientTextView.setText(Joiner.on(", ").skipNulls().join(client.getName(), client.getPhone(), ctype));
        }

        String orderTime = order.getTime();
        resTimeTextView.setText(orderTime);
        // Unlike PreorderBindTask, the comment is set even when null and no phone links are added.
        resCommentTextView.setText(order.getComment());

        resConfirmLayout.setVisibility(View.GONE);
        resOrderActionLayout.setVisibility(View.VISIBLE);

        callback.activity.showMessage(callback.activity.getString(R.string.preorder_updated) + orderTime);
        callback.activity.soundHelper.playSound(R.raw.sms);
    }
}
