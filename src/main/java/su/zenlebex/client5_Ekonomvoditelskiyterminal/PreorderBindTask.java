/*
 * Runnable that binds a preorder. It stores the order id in pendingOrderId, asks the service to
 * bind that id and fills the reservation views with the source coordinates, extras, route start,
 * client, time and comment. It then hides the confirm panel and shows the action panel. With
 * notify set it also shows a message with the order time, plays a sound and asks the service to
 * refresh its status. OrderConfirmSaveTask compares saved orders against pendingOrderId.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.regex.Pattern;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Client;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

// Задача PreorderBindTask: привязывает предварительный заказ и выводит его данные
class PreorderBindTask implements Runnable {
    final Order order;
    final boolean notify;
    final ServiceCallback callback;

    PreorderBindTask(ServiceCallback callback, Order order, boolean notify) {
        this.callback = callback;
        this.order = order;
        this.notify = notify;
    }

    public void run(){

        callback.activity.pendingOrderId = order.getId(); // запоминаем идентификатор привязываемого заказа

        try {
            // The id is stored before the remote call, so it stays set even if the bind throws.
            // The RemoteException is only printed, and the views are still filled.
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

        Place src = order.getSource();
        if(src!=null) {
            if(src.getLatitude()!=null) {
                // Nulls are skipped, so a missing longitude shows only the latitude. Both present
                // give "lat;lng". A source without latitude blanks the field, and no source at all
                // leaves it untouched.
                resSrcLatLngTextView.setText(Joiner.on(";").skipNulls().join(src.getLatitude(), src.getLongitude()));
            }else{
                resSrcLatLngTextView.setText("");
            }
        }
        TextView resExtrasTextView = (TextView) callback.activity.findViewById(R.id.resExtrasTextView);
        resExtrasTextView.setText(order.getExtrasText(callback.activity.extras));
        // Null or empty extras text hides the view; any other text shows it.
        if (StringUtils.isEmpty(resExtrasTextView.getText() != null ? resExtrasTextView.getText().toString() : null)) {
            resExtrasTextView.setVisibility(View.GONE);
        } else {
            resExtrasTextView.setVisibility(View.VISIBLE);
        }

        resRoutePointsView.reset();
        resRoutePointsView.setSrc(src);
        Client client = order.getClient();
        if(client != null){
            String ctype = null;
            // For a counterparty client the counterparty name is appended, or the generic
            // counterparty string when the name is empty. Null parts are skipped, so a private
            // client shows just "name, phone".
            if(client.isCounterparty()) {
                ctype = client.getCounterpartyName();
                if (StringUtils.isEmpty(ctype)) ctype = callback.activity.getString(R.string.counterparty);
            }
            resClientTextView.setText(Joiner.on(", ").skipNulls().join(client.getName(), client.getPhone(), ctype));
        }

        String orderTime = order.getTime();
        resTimeTextView.setText(orderTime);
        String orderComment = order.getComment();

        // Matches a run of four or more digits, optionally led by a plus, that is not part of a
        // longer digit run. Linkify turns these into tel: links.
        Pattern phoneNumberPattern = Pattern.compile("(?:^|[^0-9])(\\+?[0-9]{4,})(?:[^0-9]|$)");

        // A null comment leaves the view's previous text, and links are still added to whatever
        // text it holds.
        if(orderComment!=null) {
            resCommentTextView.setText(orderComment);
        }
        Linkify.addLinks(resCommentTextView, phoneNumberPattern,"tel:");

        // скрываем подтверждение, показываем действия по заказу
        resConfirmLayout.setVisibility(View.GONE);
        resOrderActionLayout.setVisibility(View.VISIBLE);
        if(notify) {
            callback.activity.showMessage(callback.activity.getString(R.string.preorder_binded) + orderTime);
            callback.activity.soundHelper.playSound(R.raw.sms);
            try {
                callback.activity.service2.refreshStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }
}
