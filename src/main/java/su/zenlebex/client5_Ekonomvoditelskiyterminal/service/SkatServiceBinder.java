/*
 * Answers the remote interface that callers use to drive the driver service. Each call reads or
 * changes SkatService state, its taximeter (tariffs), its stored orders or its connection, and
 * many send text commands such as "$ORDST;42;4" through sendNotification, which drops them when no
 * connection object exists. Arrival, start, waiting, rejection and closing calls take the
 * service.orderState lock, so the current order, its timer and the saved state change together.
 * Callback registration unregisters before registering, so a repeated registration leaves one
 * entry, and some registrations then push current state at once, partly from new threads. A
 * Handler tied to the constructing thread runs the fiscal timeout and distance requests, and
 * onStateChanged cancels whatever is still pending there.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Article;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.PendingOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Region;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

import db.ArticleEntity;
import db.ChatChannelEntity;
import db.GlobalExtraEntity;
import db.OrderEntity;
import status.OrderStatus;
import util.AppLogger;
import util.Logger;
import util.RequestCallback;
import util.StringUtils;

public class SkatServiceBinder extends SkatServiceBinder2.Stub implements StateListener
{
    /**
     * The service whose fields and methods the calls here read and change directly; order state
     * lives there, not in the binder.
     */
    SkatService service;

    /**
     * Created without a Looper argument, so it runs posted work on the thread that constructed the
     * binder, and that thread must have a Looper. setFlag posts its 20 s fiscal timeout here, and
     * requestDistance posts its work here.
     */
    private final Handler handler = new Handler();

    public SkatServiceBinder(SkatService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(boolean incoming) {
        try {
            // Passing null removes every pending runnable and message. A fiscal timeout from
            // setFlag then never fires, and a distance request that has not run yet never answers
            // its receiver.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportArrival()   {
        // The status change, the waiting timer and the save happen as one step against other order
        // calls; without an active order nothing happens.
        synchronized (service.orderState) {
            if (service.hasActiveOrder()) {

                if (service.location != null) {
                    // Coordinates go longitude first, then latitude, as in the other $ commands
                    // with coordinates; Locale.ENGLISH keeps the decimal point, e.g.
                    // "$ONPLACE;42;37.600000;55.700000".
                    sendNotification(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", service.orderState.current.getId(), service.location.getLongitude(), service.location.getLatitude()));

                } else {
                    sendNotification(String.format(Locale.ENGLISH, "$ONPLACE;%s", service.orderState.current.getId()));
                }

                service.setStatus(3);
                // The wait timer is given seconds, so waitMinutes 5 gives 300.
                service.orderState.startTimer(service.waitMinutes * 60, true);

                service.orderState.save();
            }
        }
    }

    @Override
    public void startOrder() {
        // Acts only on the active order, under the orderState lock.
        synchronized (service.orderState) {
            if (service.hasActiveOrder()) {


                if (service.preferences.getString("play_hello", "1").equals("1")) {
                   service.sounds.play(service.sounds.phrases.hello());
                }

                // The state is saved before the timer is reset, and this method does not save it
                // again after the reset and the status change.
                service.orderState.save();
                service.orderState.resetTimer();

                // The taximeter is attached to the order before the status changes to 4 and
                // onOrderStarted is called.
                service.tariffs.attach(service.orderState.current, false);
                service.updateStatus(4, true);
                service.onOrderStarted(service.orderState.current);

                // The start is reported to the server only when a connection object exists. ORDST
                // carries service.status as it stands after updateStatus, with coordinates when a
                // location is known, and a location update follows.
                if (service.connection != null) {
                    if (service.location != null) {
                        sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;%s;%f;%f", service.orderState.current.getId(), service.status, service.location.getLongitude(), service.location.getLatitude()));
                    } else {
                        sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.current.getId(), service.status));
                    }

                    if (service.location != null) {
                        service.sendLocation();
                    }

                }
            }
        }
    }

    @Override
    public void startPaidWaiting() {
        // Runs under the orderState lock and only with an active order.
        synchronized (service.orderState) {
            if (service.hasActiveOrder()) {
                AppLogger.debug("skat", "Клиент не выходит. Заказ: " + service.orderState.current.getId() + " status: " + service.status);
                // A null status, or a taximeter that is already running, ends the call with no
                // change.
                if (service.status == null) {
                    return;
                }
                if (service.tariffs.isRunning()) {
                    AppLogger.debug("skat", "Таксометр уже запущен, игнорируем");
                    return;
                }
                if (service.status.intValue() != 4 && service.status.intValue() != 10 && service.status.intValue() == 11) {
                    AppLogger.debug("skat", "Запускаем режим ожидания");
                    // Entering waiting mode sets status 7 on both the service and the order and
                    // stores the order entity before ORDST reports 7 to the server.
                    service.orderState.current.setUnread(false);
                    service.setStatus(7);
                    service.orderState.current.setStatus(7);

                    service.repository.orders.save(service.orderState.current.entity);
                    if (service.connection != null) {
                        sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.current.getId(), service.status));
                    }

                    // timerStarted is cleared and saved before the taximeter starts, so the saved
                    // state has the timer marked as not started.
                    service.orderState.timerStarted = false;
                    service.orderState.save();

                    service.tariffs.start(service.orderState.current, true, true);
                    service.onOrderStarted(service.orderState.current);
                }
            }
        }
    }


    @Override
    public void orderSyncRequest() {
        AppLogger.debug("skat", "orderSyncRequest");

        // The legacy reserved-order protocol applies while new_resord_protocol is "0", its
        // default. In that case an unset slot is filled with the id of the first stored reserved
        // order, or stays null when there is none.
        boolean legacyResordProtocol = service.preferences.getString("new_resord_protocol", "0").equals("0");
        if (legacyResordProtocol && service.slot == null) {
            List<OrderEntity> resords = service.repository.orders.listReserved();
            service.slot = resords.size() > 0 ? resords.get(0).getId() : null;
        }
        // The slot order, if it is stored, is sent to the order listeners before the lock is taken
        // and before the current order is sent.
        OrderEntity sh = service.slot != null ? (OrderEntity) service.repository.orders.findById(service.slot) : null;

        if (sh != null) {
            service.notifyOrder(new Order(sh));
        }

        synchronized (service.orderState) {

            // The current order is read once under the lock. Without one, only the slot order
            // above has been sent.
            Order st = service.orderState.current;
            AppLogger.debug("skat", "Запрос синхронизации заказа с activity");
            if (st != null) {
                if (st.isRemote()) {
                    AppLogger.debug("skat", "Сихронизируем заказ с активити. Номер " + service.orderState.current.getId());
                }
                AppLogger.debug("skat", "Детали отправлены, анализируем тариф");
                service.orderState.save();
                // Refreshes waitMinutes from the tariffs, so a later reportArrival() times the wait
                // with the current rate.
                service.waitMinutes = service.tariffs.getWaitMinutes();
                if (service.orderState.current != null) {
                    service.orderState.current.getStatus();
                }
                // An order without a rate gets the taximeter's current rate before it is sent to
                // the listeners.
                if (!st.hasRate()) {
                    st.setRate(service.tariffs.getCurrentRate());
                }

                service.notifyOrder(st);

            } else {
                AppLogger.debug("skat", "Активного заказа нет, синхронизацию не выполняем");
            }
        }
    }

    @Override
    public void setSlot(int slot) {
        service.slot = slot;
    }

    @Override
    public void setDebug(boolean on) {
        service.debug.set(on);
    }

    @Override
    public void rejectOrder(int orderId) {
        String prefix = "";
        synchronized (service.orderState) {
            // The prefix is empty normally and EXCHANGEORDER in exchange mode, which turns the
            // command into $EXCHANGEORDERRJCT.
            if (service.exchangeMode) {
                prefix = "EXCHANGEORDER";
            }
            AppLogger.debug("RJCT", "Отклоняем заказ [B]");
            // When the id belongs to the active chained order, the chained-order component rejects
            // it and none of the steps below run. Otherwise the rejection is sent as MANUAL, e.g.
            // "$RJCT;42;MANUAL" without a location.
            if (!service.chainedOrders.isActive() || (!service.chainedOrders.getOrder().getId().equals(Integer.valueOf(orderId)))) {

                if (service.location != null) {
                    sendNotification(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", prefix, orderId, service.location.getLongitude(), service.location.getLatitude()));
                }
                else {
                    sendNotification(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, orderId));
                }

                Integer got = service.orderState.getCurrentId();
                // The boxed current id is unboxed for the comparison only after the null check, so
                // with no current order the stored-order branch runs.
                if (got != null && (orderId == got)) {
                    service.orderState.current.setUnread(false);
                    // With the server feature cmd.rjct.response the local order state is left as
                    // it is here. Without it the state is cleared, the timer reset, screen 1 set
                    // on both orderState and service, and the taximeter stopped with no distance.
                    if (!hasFeature("cmd.rjct.response")) {
                        service.orderState.clear();
                        service.orderState.resetTimer();
                        service.orderState.screen = service.screen = 1;
                        service.orderState.save();
                        service.tariffs.stop(null);
                    }

                    service.repository.orders.update(service.orderState.current);

                }
                else {
                    // A rejected order that is not current is only marked read in storage, and
                    // only if it exists.
                    Order db = service.repository.orders.getOrder(orderId);
                    if (db != null) {
                        db.setUnread(false);
                        service.repository.orders.update(db);
                    }
                }

                // Without cmd.rjct.response the stored order is deleted, whether or not it was the
                // current one.
                if (!hasFeature("cmd.rjct.response")) {
                    service.repository.orders.delete(orderId);
                }
            }
            else {
                service.chainedOrders.reject();
            }
        }
    }

    /**
     * Declines reserved order orderId with flag 0 and drops it locally: the order state is cleared
     * when it is current, and the stored order is always deleted. confirmReservedOrder sends flag
     * 1 and changes nothing locally.
     */
    @Override
    public void declineReservedOrder(int orderId) {
        sendNotification(String.format(Locale.ENGLISH, "$CFRMRESORD;%s;0", orderId));
        synchronized (service.orderState) {
            Order current = service.orderState.current;
            if (current != null && current.getId().intValue() == orderId) {
                service.orderState.clear();
            }
        }
        // Deletion runs outside the lock, after the notification has been sent.
        service.repository.orders.delete(orderId);
    }

    @Override
    public void confirmReservedOrder(int orderId) {
        sendNotification(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", orderId));
    }

    @Override
    public void deleteArticle(int id) {
        service.repository.articles.delete(id);
    }

    /**
     * Makes order id active and calls reportArrival(). If a different order is active,
     * or the id is not stored, it returns without action. Preliminary orders are handled by
     * reportArrivalForPending instead.
     */
    @Override
    public void reportArrivalById(int id) {
        Order order;
		if (service.hasActiveOrder()) {
			order = service.orderState.current;
		}
		else {
			order = null;
		}

		if (order != null && !order.getId().equals(id)) {
            return;
        }

        if (order == null) {
            order = service.repository.orders.getOrder(id);
            if (order == null) {
                return;
            }
        }

		if (order.isPreliminary()) {
            reportArrivalForPending(id);
            return;
        }
        
        // The taximeter is reset before a stored order becomes active, so the arrival starts from
        // the taximeter's reset state.
        if (!service.hasActiveOrder()) {
        	service.tariffs.reset();
            service.setActiveOrder(order, true);
        }
        reportArrival();
    }

    @Override
    public void setRetryCount(int delta) {
        service.setRetryCount(delta);
    }

    @Override
    public int getScreen() {
        AppLogger.debug("skat", "Запрошен номер экрана " + service.screen);
        return service.screen;
    }

    @Override
    public void requestFreeReservedOrders() {
        // Servers without rq.reservlists get the legacy GETRESORDS2 command, and the reserved list
        // is emptied at once. While connectionState is below 2 the free list is emptied instead.
        // Otherwise the list comes from a GETFREERES request.
        if (!service.supports("rq.reservlists")) {
            sendNotification("$GETRESORDS2");
            service.setReservedOrders(new ArrayList<Order>());
        } else if (service.connectionState < 2) {
            service.setFreeReservedOrders(new ArrayList<Order>());
        } else {
            service.connection.request("GETFREERES", "", new RequestCallback() {
                @Override
                public void onResponse(String status, String error, List notifications) {
                    // The response body is a JSON array of orders. Each one gets status 50, the
                    // reserved flag and the service's fill step before it is added.
                    List<Order> orders = new ArrayList<>();
                    try {
                        JSONArray array = new JSONArray(status);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i);

                            Order order = new Order(jo);
                            order.setStatus(50);
                            order.setReserved(true);
                            service.fillOrder(order);

                            orders.add(order);
                        }
                    }
                    catch (JSONException | NullPointerException ex) {
                    }
                    // Reached also after bad JSON or a null value ends the loop. Orders parsed
                    // before that point are still delivered, and a body that cannot be parsed at
                    // all delivers an empty list.
                    service.setFreeReservedOrders(orders);
                }
            });
        }
    }

    /**
     * The flag records the request even when offline; the message goes out only while connected.
     * requestRates and requestMessageTemplates follow the same rule.
     */
    @Override
    public void requestRateRegions() {
        AppLogger.info("skat", "принят запрос на загрузку регионов тарифов");
        service.rateRegionsRequested = true;
        if (service.connected) {
            sendNotification("$GETRATEREGIONS");
        }
    }

    @Override
    public void requestRates() {
        AppLogger.info("skat", "принят запрос на загрузку тарифов");
        service.ratesRequested = true;
        if (service.connected) {
            sendNotification("$GETRTS");
        }
    }

    @Override
    public void requestRegions() {
        AppLogger.info("skat", "принят запрос на загрузку районов");
        // Unlike requestRates and requestRateRegions, this sends without checking
        // service.connected; sendNotification still drops it when no connection object exists.
        service.regionsRequested = true;
        sendNotification("$GETRGNS");
    }

    @Override
    public void registerOrdersCallback(OrdersCallback callback) {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register orders callback");
        // Unregistering first means a callback registered twice is held once. The finally block
        // registers it even if unregister throws, though that exception still propagates
        // afterwards. The other register methods follow the same pattern.
        try {
            service.ordersCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.ordersCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterOrdersCallback(OrdersCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister orders callback");
            // Any exception from unregister is swallowed, here and in the other unregister
            // methods.
            try {
                service.ordersCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void registerTaximeterCallback(TaximeterCallback callback) {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register taximeter callback");
        try {
            service.taximeterCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.taximeterCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterTaximeterCallback(TaximeterCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister taximeter callback");
            try {
                service.taximeterCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void registerFiscalCallback(SkatFiscalCallback callback) {
        if (callback == null) {
            return;
        }
        AppLogger.debug("SkatServiceBinder", "Register fiscal callback");
        try {
            service.fiscalCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.fiscalCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterFiscalCallback(SkatFiscalCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister fiscal callback");
            try {
                service.fiscalCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void unregisterRegionsCallback(RegionsCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister regions callback");
            try {
                service.regionsCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public List getProfiles() {
        return service.getProfiles();
    }

    @Override
    public void registerRegionsCallback(RegionsCallback callback) throws RemoteException {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register regions callback");
        try {
            service.regionsCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.regionsCallbacks.callbacks.register(callback);
        }

        // A new regions callback gets the current region with its position, or onNoRegion, and
        // then the region list, right after registering.
        if (service.regionId != null) {
            callback.onRegion(service.regionId, service.regionPosition);
        }
        else {
            callback.onNoRegion();
        }
        // getRegions returns null while regions are not loaded, and that null is passed on.
        callback.onRegions(getRegions());
    }

    @Override
    public void registerArticlesCallback(ArticlesCallback callback) {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register articles callback");
        try {
            service.articleCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.articleCallbacks.callbacks.register(callback);
        }

        // Articles are read from storage on a new thread and delivered only to this callback; a
        // RemoteException from the delivery is printed and the thread ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = new ArrayList<>();
                for (ArticleEntity article : (List<ArticleEntity>) service.repository.articles.getAll()) {
                    articles.add(new Article(article));
                }
                try {
                    callback.onArticles(articles);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void unregisterArticlesCallback(ArticlesCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister articles callback");
            try {
                service.articleCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void registerOrderCallback(SkatOrderCallback callback)
    {
        if (callback == null) {
            return;
        }
        AppLogger.debug("SkatServiceBinder", "Register order callback");
        try {
            service.orderCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.orderCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterOrderCallback(SkatOrderCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister order callback");
            try {
                service.orderCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void registerStatusCallback(SkatStatusCallback callback) {
        if (callback == null) {
            return;
        }
        AppLogger.debug("SkatServiceBinder", "Register status callback");
        try {
            service.statusCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.statusCallbacks.callbacks.register(callback);
        }

        // The status is pushed synchronously first. The rest, which reads storage, is gathered and
        // sent from a new thread.
        service.notifyStatus(callback);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int orderTimeout = service.getOrderTimeout();
                int statusTimeout = service.getStatusTimeout();

                int resordCount = service.repository.orders.listReserved().size();

                String address = null;

                // An address is sent only for a stored active order other than the current one. A
                // null getCurrentId() makes equals false, so with no current order the next active
                // order's pickup address is sent.
                Order activeOrder = service.repository.orders.findNextActive();
                if (activeOrder != null) {
                    if (!activeOrder.getId().equals(service.orderState.getCurrentId())) {
                        Place pl = activeOrder.getFrom();
                        if (pl != null) {
                            address = pl.getAddress(service);
                        }
                    }
                }
                try {
                    callback.onConnectionStateChanged(service.connectionState);
                    callback.onProfileChanged(service.profile);
                    callback.onBusyStateChanged(service.busyState);
                    // The third argument is true when the order timeout is positive: 30 gives true
                    // and 0 gives false.
                    callback.onStatus(statusTimeout, resordCount, orderTimeout > 0, address);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void unregisterStatusCallback(SkatStatusCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister status callback");
            try {
                service.statusCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void requestAds() {
        sendNotification("$GETADS");
    }

    @Override
    public void registerPromisedPaymentsCallback(PromisedPaymentsCallback callback) {
        if (callback == null) {
            return;
        }
        AppLogger.debug("SkatServiceBinder", "Register PromisedPayments callback");
        try {
            service.promisedPaymentsCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.promisedPaymentsCallbacks.callbacks.register(callback);
        }

        // After registering, $PROMISEDPAYMENTALLOWED goes out through service.send rather than
        // sendNotification.
        service.send("$PROMISEDPAYMENTALLOWED");
    }


    @Override
    public void unregisterPromisedPaymentsCallback(PromisedPaymentsCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister articles callback");
            try {
                service.promisedPaymentsCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void registerLocationCallback(SkatLocationCallback callback) throws RemoteException {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register extras callback");

        try {
            // Location callbacks are held in the extrasCallbacks list, and each new one first
            // receives the extras through notifyExtras.
            service.extrasCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.extrasCallbacks.callbacks.register(callback);
        }
        service.notifyExtras(callback);

        // A fix is pushed only when location is available and known. Unlike the server commands,
        // latitude comes first, a missing bearing is sent as -1, and speed and accuracy follow.
        if (!service.isLocationAvailable()) {
            // location is not available, nothing to report
        }
        else if (service.location != null) {
            callback.onLocation(service.location.getLatitude(), service.location.getLongitude(),
                service.location.hasBearing() ? service.location.getBearing() : -1,
                service.location.getSpeed(), service.location.getAccuracy());
        }
    }

    @Override
    public void unregisterLocationCallback(SkatLocationCallback  callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister extras callback");
            try {
                service.extrasCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }	        	
        }
    }

    @Override
    public void joinChannel(final ChatChannel ch) {
        // Each join and each chat send runs on its own new thread, so the call returns at once and
        // two quick calls may run in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                service.chat.join(ch);
            }
        }).start();
    }

    @Override
    public void sendChatMessage(final ChatChannel chatChannel, final ChatMessage chatMessage, final boolean replicate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
               service.chat.send(chatChannel, chatMessage, replicate);
            }
        }).start();
    }

    @Override
    public List getChannelMessages(ChatChannel channel) {
        // Channels of type "global" read the global message list; every other type reads the
        // messages for that channel.
        if ("global".equals(channel.getType())) {
            return service.repository.chatMessages.listGlobal(channel);
        }
        else {
            return service.repository.chatMessages.listForChannel(channel);
        }
    }

    @Override
    public void removeCommandCallback(SkatCommandCallback callback) {
        service.commandCallbacks.unregister(callback);
    }

    @Override
    public void addCommandCallback(SkatCommandCallback callback) {
        // Unlike the other registrations, this one uses commandCallbacks directly. An unregister
        // failure is printed, and registration still follows.
        if (callback != null) {
            AppLogger.debug("skat", "Регистрируем command callback");
            try {
                service.commandCallbacks.unregister(callback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            service.commandCallbacks.register(callback);
        }
    }

    @Override
    public void addChatCallback(ChatCallback callback) {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register chat callback");
        try {
            service.chatCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.chatCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void registerRegionCarsCallback(RegionCarsCallback callback) {
        if (callback == null) {
            return;
        }

        AppLogger.debug("SkatServiceBinder", "Register region cars callback");
        try {
            service.regionCarsCallbacks.callbacks.unregister(callback);
        }
        finally {
            service.regionCarsCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void removeChatCallback(ChatCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister chat callback");
            try {
                service.chatCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {
                
            }
        }
    }

    @Override
    public void unregisterRegionCarsCallback(RegionCarsCallback callback) {
        if (callback != null) {
            AppLogger.debug("SkatServiceBinder", "Unregister region cars callback");
            try {
                service.regionCarsCallbacks.callbacks.unregister(callback);
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void acceptOrder(int orderId) {
        service.acceptOrder(orderId);
    }

    @Override
    public double computeFare(double distance, boolean restore) {
        // Same as stopTaximeter with waitingOnly false.
        return stopTaximeter(distance, restore, false);
    }

    @Override
    public void sendAlert() {
        // Without a location the alert carries 0;0 in place of coordinates.
        if (service.location == null) {
            sendNotification("$ALERT;0;0");
        } else {
            sendNotification(String.format(Locale.ENGLISH, "$ALERT;%f;%f", service.location.getLongitude(), service.location.getLatitude()));
        }
    }

    @Override
    public double stopTaximeter(double distance, boolean restore, boolean waitingOnly) {
        // A non-positive distance is passed to the taximeter as null, e.g. 0.0 from finishOrder; a
        // positive one such as 12.3 is passed on as is.
        Double actualDistance = distance > 0 ? distance : null;
        TaxometrResult result = service.tariffs.stop(actualDistance);
        // fare is the cost from the stopped taximeter. It is what the voice announces, what
        // becomes the order's cost and what the method returns, while the total below is what
        // CMPLT sends.
        BigDecimal fare = result.getCost();
        // Announcements play only when restore is false. The price and the spoken amount need
        // play_price "1" and a positive fare, and thanks needs play_thank "1"; both preferences
        // default to "1". The playlist is played even when it is empty.
        if (!restore) {
            List<Object> playlist = new ArrayList<Object>();
            if (service.preferences.getString("play_price", "1").equals("1")) {
                String currency = service.preferences.getString("currency", "rur");
                if (fare.signum() > 0) {
                    playlist.add(service.sounds.phrases.price());
                    playlist.addAll(service.sounds.phrases.number(fare.doubleValue()));                    
                }
            }
            if (service.preferences.getString("play_thank", "1").equals("1")) {
                playlist.add(service.sounds.phrases.thanks());
            }
            service.sounds.playAll(playlist);
        }
        // Order completion runs only with an active order and waitingOnly false. Otherwise only
        // the fare is returned, after the taximeter has already stopped.
        if (service.hasActiveOrder() && !waitingOnly) {
            synchronized (service.orderState) {
                Order order = service.orderState.current;

                if (order == null) {
                    return fare.doubleValue();
                }

                // The order is marked read, set to status 100 and given the fare as its cost
                // before anything is sent.
                order.setUnread(false);
                order.setStatus(100);
                order.setCost(fare);

                if (service.connection != null) {
                    if (service.location != null) {
                        service.sendLocation();
                    }
                }

                final BigDecimal realFare = result.getTotal();

                // A failing rate-name lookup is recorded with Crashlytics and the name stays
                // empty, so CMPLT is still sent, with an empty last field.
                String name = "";
                try {
                    name = service.tariffs.getRateName(result.rate);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }


                // CMPLT and the order log entry go out for every order except a direct one that is
                // not registered on the server. The fields are id, total as a plain decimal,
                // distance, duration, waiting time, idle time and rate name, e.g.
                // "$CMPLT;42;350.00;5200;900;60;0;Base".
                if (!order.isDirect() || order.isRegistered()) {
                    sendNotification(String.format(Locale.ENGLISH, "$CMPLT;%s;%s;%d;%d;%d;%d;%s",
                            order.getId(), realFare.toPlainString(),
                            service.tariffs.getDistance(),
                            service.tariffs.getDuration(),
                            service.tariffs.getWaitingTime(),
                            service.tariffs.getIdleTime(),
                            name));
                    service.orderLog.completed(order.getId().toString(), realFare, service.tariffs.getDistance(), service.tariffs.getDuration(), service.tariffs.getWaitingTime(), service.tariffs.getIdleTime(), name);
                }

                // An unregistered direct order is kept as a local order. It stores the trip's
                // distance and duration, and its rate, existing or new, gets the fare as fixed
                // price. The state is saved, then cleared, and the order is sent to the listeners.
                if (order.isDirect() && !order.isRegistered()) {
                    AppLogger.debug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");
                    order.setLocal(true);
                    order.setDistance(service.tariffs.getDistance());
                    order.setDuration(service.tariffs.getDuration());
                    if (order.hasRate()) {
                        order.getRate().setFixedPrice(fare);
                        
                    }
                    else {
                        Rate rr = new Rate();
                        rr.setFixedPrice(fare);
                        order.setRate(rr);
                    }

                    service.orderState.save();
                    service.orderState.clear();
                    service.notifyOrder(order);
                    return fare.doubleValue();
                }

                AppLogger.debug("skat", "Мониторинг самостоятельного заказа не осуществляется");
                // For other orders not yet closed, the state is saved before it is cleared and is
                // not saved again. A selected pending order also drops the slot.
                if (!order.isClosed()) {
                    service.orderState.save();
                    if (service.isPendingSelected()) {
                        service.slot = null;
                    }
                    service.orderState.clear();
                }

                service.notifyOrder(order);
            }
        }
        else {
            AppLogger.debug("skat", "!!! Текущий заказ пуст. делать дальше нечего");
        }

        return fare.doubleValue();
    }

    @Override
    public void reserveOrder(final int id) {
        // Servers without rq.reservlists get a plain $RESORD command followed by a refresh of
        // reserved orders. Otherwise RESORD is sent as a request, and its reply sets the stored
        // order's status.
        if (!service.supports("rq.reservlists")) {
            service.send("$RESORD;" + id);
            requestReservedOrders();
            return;
        }
        service.connection.request("RESORD", id, new RequestCallback() {
            @Override
            public void onResponse(String status, String error, List notifications) {
                Order order = service.repository.orders.getOrder(id);
                // An empty error sets status 51, and any error text sets 95. The order is then
                // sent to the listeners.
                if (StringUtils.isEmpty(error)) {
                    order.setStatus(51);
                } else {
                    order.setStatus(95);
                }
                service.notifyOrder(order);
            }
        });
    }

    @Override
    public void requestReservedOrders() {
        // Below connectionState 2, only the locally stored reserved orders are shown and nothing
        // is sent.
        if (service.connectionState < 2) {
            service.showReservedOrders();
            return;
        }
        if (!service.supports("rq.reservlists")) {
            sendNotification("$GETRESORDS2");
        } else {
            service.query("GETATTACHED", "");
        }
    }

    @Override
    public void enableGps() {
        service.gpsDisabled = false;
    }

    @Override
    public void rejectChainedOrder() {
        AppLogger.debug("skat", "Отклоняем заказ вдогонку");
        // Does nothing unless a chained order is active.
        if (service.chainedOrders.isActive()) {
            service.chainedOrders.reject();
        }
    }

    @Override
    public void cancel() {
        service.cancel();
    }

    @Override
    public void setBusy(boolean on) {
        AppLogger.debug("skat", "Запрашиваем смену статуса busy=" + on);
        // Busy maps to state 3, and not busy to 0.
        if (on) {
            sendNotification("$SETBUSYSTATE;3");
        }
        else {
            sendNotification("$SETBUSYSTATE;0");
        }
    }

    @Override
    public void setAutoRoute(boolean on) {
        // Pending data is flushed before the navigator and the tracker are switched together.
        service.flush();
        service.navigator.setEnabled(on);
        service.tracker.setEnabled(on);
    }
    
    /**
     * Rejects the active order, like rejectOrder, but without the chained-order branch. Nothing
     * happens without an active order.
     */
    @Override
    public void rejectActiveOrder() {
        Integer target;
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            target = service.orderState.current.getId();
			String prefix = "";
            if (service.exchangeMode) {
            	prefix = "EXCHANGEORDER";
            }

            AppLogger.debug("RJCT", "Отклоняем заказ [A]");

            if (service.location != null) {
                sendNotification(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", prefix, target, service.location.getLongitude(), service.location.getLatitude()));
            }
            else {
                sendNotification(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, target));
            }

            service.orderState.current.setUnread(false);
            if (!hasFeature("cmd.rjct.response")) {
                service.orderState.clear();
                service.orderState.resetTimer();

                service.orderState.screen = service.screen = 1;
                service.orderState.save();
                service.tariffs.stop(null);
            }
            service.repository.orders.update(service.orderState.current);
        }

        // Deletion happens after the lock is released, using the id captured inside it. As in
        // rejectOrder, cmd.rjct.response skips it.
        if (!hasFeature("cmd.rjct.response")) {
            service.repository.orders.delete(target);
        }
    }

    @Override
    public void sendCommand(String name, String[] args) {
        // A command without a name or a connection object is dropped here without error;
        // sendNotification below does the same for null text.
        if (name != null && service.connection != null) {
            service.connection.sendCommand(name, args);
        }
    }

    @Override
    public void sendNotification(String notification) {
        if (notification != null && service.connection != null) {
            service.connection.send(notification);
        }
    }

    @Override
    public PendingOrder getPendingOrder(int id) {
        return service.getPendingOrder(id);
    }

    @Override
    public String getFullReceipt(int zone) {
        return service.tariffs.getReceiptText(true);

    }

    @Override
    public void checkIn() {
    }

    @Override
    public void requestAdsList() {
        sendNotification("$ADSLIST");
    }

    @Override
    public void cleanupOrders() {
        service.repository.orders.cleanup();
    }

    @Override
    public void requestRegionCars(int zone) {
        // Zone 3 gives "$CARLS;3", sent through service.send.
        service.send(String.format(Locale.ENGLISH, "$CARLS;%d", zone));
    }

    @Override
    public void clearSlot() {
        service.slot = null;
    }

    @Override
    public long requestTimer(String string, int i, ResultReceiver resultReceiver) {
        return service.timers.request(string, i, resultReceiver);
    }

    @Override
    public void scheduleUpdate(String event, int delay, long interval) {
        service.timers.schedule(event, delay, interval);
    }

    @Override
    public void setPreset(int index) {

    }

    @Override
    public boolean isReady() {
        return service.isReady();
    }

    @Override
    public boolean isDebug() {
        return service.debug.get();
    }

    /**
     * Starts a taximeter trip with rate rateId. If block_offline_taxometr is "1", it refuses while
     * connectionState is below 2 or the service is offline. Otherwise it always returns true.
     * Without an active order it first creates a local manual order.
     */
    @Override
    public boolean startTaximeter(int rateId) {
        synchronized (service.orderState) {
            if (service.preferences.getString("block_offline_taxometr", "0").equals("1")) {
                if (service.connectionState < 2) {
                    return false;
                }
                if (service.offline) {
                    return false;
                }
            }

            Order order = null;

            if (!service.hasActiveOrder()) {
                order = new Order();
                // The id is a random non-positive number. nextInt(1000) gives 0 to 999, so 417
                // gives -417, and 0 is possible. The same value becomes the local id.
                order.setId(new Random().nextInt(1000) * (-1));
                order.setLocalId(order.getId());

                order.setManual(true);
                order.setSyncRequired(true);

                order.setLocal(true);

                if (service.user != null) {
                    order.setDriver(service.user.getId());
                }
                order.setCreated(new Date());

                // With a logged-in user, the order gets one extra for each enabled global extra
                // available to that user. An extra that has only a rate id gets the rate from the
                // tariffs, and one with a positive extra id gets its global extra.
                if (service.user != null) {
                    List<GlobalExtra> gexTras = service.getGlobalExtras();
                    if (gexTras != null && gexTras.size() > 0) {
                        List<OrderExtra> extras = new ArrayList<OrderExtra>();
                        for (GlobalExtra ger : gexTras) {
                            if (ger.isEnabled()) {
                                if (ger.isAvailableFor(service.user.getId())) {
                                    OrderExtra order2Extra = ger.toOrderExtra();
                                    if (order2Extra.getRateId() != null) {
                                		if (order2Extra.getRate() == null) {
                                        	order2Extra.setRate(service.tariffs.getRate(order2Extra.getRateId()));
                                		}
                                    }
                                    if (order2Extra.getExtraId() > 0) {
                                        order2Extra.setGlobalExtra(service.getGlobalExtra(order2Extra.getExtraId()));
                                    }
                                    extras.add(order2Extra);
                                }
                            }
                        }
                        order.setExtras(extras);
                    }
                }

                service.orderState.setCurrent(order);
            }
            else {
                order = service.orderState.current;
                
            }

            // The taximeter is reset and its rate set from rateId before the order takes the
            // current rate, so the order's rate is the one the trip starts with.
            service.tariffs.reset();
            service.tariffs.setRate(service.tariffs.getRate(rateId));
            order.setRate(service.tariffs.getCurrentRate());
            if (service.preferences.getString("play_hello", "1").equals("1")) {
               service.sounds.play(service.sounds.phrases.hello());
            }

            // The order is flagged for sync, unarchived and stored before the server hears of it.
            order.setSyncRequired(true);
            order.setArchived(false);
            service.repository.orders.save(order.entity);

            // DORD carries the rate id as JSON, e.g. rate 7 gives
            // "$DORD;{"attributes":{"tariff":{"id":7}}}".
            sendNotification("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", service.tariffs.getRateId()));

            // The taximeter starts before state 4 is set and onOrderStarted is called, and the
            // state is saved last.
            service.tariffs.start(order, false, true);
            service.orderState.setState(4);
            service.onOrderStarted(service.orderState.current);
            service.orderState.save();

            if (service.connection != null) {
                if (service.location != null) {
                    service.sendLocation();
                }
            }
            return true;
        }
    }
    
    @Override
    public void startOrderById(int id) throws RemoteException {
    	// A different active order raises RemoteException, and a matching one is started as it is.
    	// With no active order, the stored order is made active on a reset taximeter first.
    	if (service.hasActiveOrder()) {
        	if (!service.orderState.current.getId().equals(id)) {
        		throw new RemoteException("One active order supported only");
        	}
        }
    	else {
    		service.tariffs.reset();
            Order order = service.repository.orders.getOrder(id);
            service.setActiveOrder(order, true);
    	}
    	startOrder();
    }

    @Override
    public void confirmArrivalTime(final int minutes) {
        synchronized (service.orderState) {
            Order order = service.orderState.current;
            if (order != null) {

                // The confirmed minutes and the confirmation time are kept on the service and on
                // the order before anything is sent.
                service.confirmTime = minutes;

                order.setConfirmTime(new Date());
                order.setArrivalTime(minutes);
                service.repository.orders.update(order);

                String prefix = "";
                if (service.exchangeMode) {
                	prefix = "EXCHANGEORDER";
                }
                // Without the server feature cmd.cfrm.response, the state moves to 2 at once, with
                // an enabled but not started timer of minutes times 60 seconds; 7 minutes give
                // 420.
                if (!hasFeature("cmd.cfrm.response")) {
                    service.orderState.setState(2);
                    service.orderState.setTimerEnabled(true);
                    service.orderState.setTimer(minutes * 60);
                    service.orderState.timerStarted = false;
                    service.orderState.save();
                }
                if (service.location != null) {
                    // Locale.US keeps the decimal point. Without a location, order 42 and 7
                    // minutes give "$CFRM;42;7".
                    sendNotification(String.format(Locale.US, "$%sCFRM;%s;%d;%f;%f", prefix, order.getId(), minutes, service.location.getLongitude(), service.location.getLatitude()));
                }
                else {
                    sendNotification(String.format(Locale.US, "$%sCFRM;%s;%d", prefix, order.getId(), minutes));
                }
            }
        }
    }

    @Override
    public void pauseTaximeter() {
        service.tariffs.pause();
    }

    @Override
    public String getTaximeterName() {
        return service.tariffs.getName();
    }

    @Override
    public void requestOrderTimes() {
        AppLogger.info("skat", "принят запрос на загрузку времени подъезда");
        service.orderTimesRequested = true;
        // Any exception while sending is swallowed; the request flag is already set by then.
        try {
            if (service.connected) {
                sendNotification("$GETORDERTIMES");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void registerInRegion(int regionId) {
    	Location location = service.location;
        double lat = 0;
        double lon = 0;

        // Without a location both coordinates are 0, so region 5 gives "$REG;5;0.000000;0.000000".
        // Longitude comes before latitude.
        if (location != null) {
        	lat = location.getLatitude();
            lon = location.getLongitude();
        }
        sendNotification(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", regionId, lon, lat));
    }

    @Override
    public void reloadTariffs() {
        service.tariffs.reload();
    }

    @Override
    public void flush() {
        service.flush();
    }

    @Override
    public void requestMessageTemplates() {
        AppLogger.info("skat", "принят запрос на загрузку шаблонов сообщений");
        service.templatesRequested = true;
        if (service.connected) {
            sendNotification("$GETSMSTMPLTS");
        }
    }

    @Override
    public void closeSession() {
        service.session.close();        
    }

    @Override
    public boolean isServerVersionSupported(String versionName) {
        // A string that is not a valid semantic version, such as "1.2", makes valueOf throw.
        com.github.zafarkhaja.semver.Version version = com.github.zafarkhaja.semver.Version.valueOf(versionName);
        return service.versionChecker.supports(version);
    }

    @Override
    public int getConnectionState() {
        return service.connectionState;
    }

    @Override
    public String query(String profile, String message) {
        return service.query(profile, message);
    }

    @Override
    public Server getServer() {
        return service.connection.getServer();
    }

    @Override
    public void changeRate(int rateId) {
        synchronized (service.orderState) {
            // Only the active order changes rate. The taximeter switches, the new rate id is
            // stored in the state and sent with CHRATE, and then the order is stored.
            if (service.hasActiveOrder()) {
                service.orderState.current.setUnread(false);
                service.tariffs.setRate(service.tariffs.getRate(rateId));
                service.orderState.setRate(service.tariffs.getRateId());
                service.orderState.save();

                sendNotification(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", service.orderState.current.getId(), service.tariffs.getRateId()));
                service.repository.orders.update(service.orderState.current);
            }
        }
    }

    @Override
    public void attachChainedOrder(int from, int to) {
        AppLogger.info("skat", "Привязываем заказ вдогонку");
        service.chainedOrders.attach(to);
        service.repository.orders.findNextActive();
    }

    @Override
    public String getOrderSummary() {
        // The summary is "from;to;description", and it is empty when there is no current order or
        // no pickup place. The destination joins title and subtitle with ", " and skips nulls, so
        // pickup X, title T, subtitle S and description D give "X;T, S;D". No destination leaves
        // the middle field empty.
        Order cl = service.orderState.current;
        if (cl == null) {
            return "";
        }
        AppLogger.debug("skat", "Текущий заказ: " + cl.getId());
        Place from = cl.getFrom();
        if (from == null) {
            return "";
        }
        Place to = cl.getTo();
        String address = to != null ? Joiner.on(", ").skipNulls().join(to.getTitle(), to.getSubtitle()) : "";
        return String.format("%s;%s;%s", from.getAddress(service), address, cl.getDescription());
    }

    @Override
    public void checkInWithInit() {

    }

    @Override
    public void setMuted(boolean on) {
        service.setMuted(on);
    }

    @Override
    public List getRegions() {
        if (service.regions == null) {
            return null;
        }
        // Each map entry becomes a Region with id, name, car count and order count, never
        // selected; the list follows the map's iteration order.
        List<Region> regions = new ArrayList<Region>(service.regions.size());
        for (Map.Entry<Integer, RegionInfo> ae : service.regions.entrySet()) {
            Integer key = ae.getKey();
            RegionInfo value = ae.getValue();
            Region region = new Region();
            region.id = key;
            region.name = value.getName();
            region.carCount = value.getCarCount();
            region.orderCount = value.getOrderCount();
            region.selected = false;
            regions.add(region);
        }
        return regions;
    }

    /**
     * Closes order orderId and returns the id of the order to show next, or 0. If it is the active
     * order, its stored status must already be final, otherwise RemoteException is thrown. Another
     * active order takes precedence; failing that, the next active stored order becomes active. A
     * sound plays whenever an id is returned.
     */
    @Override
    public int closeOrder(int orderId) throws RemoteException {
        synchronized (service.orderState) {
            if (service.hasActiveOrder() && service.orderState.current.getId().equals(orderId)) {

                // The stored record decides whether the active order may close, and a missing
                // record counts as not final.
                OrderEntity byId = (OrderEntity) service.repository.orders.findById(service.orderState.current.getId());
                if (byId == null || !OrderStatus.isFinal(byId.status)) {
                    throw new RemoteException("Can not close active order");
                }

                // Clear, timer reset, finish and save run in this order under the lock; the
                // service-level close then runs outside it.
                service.orderState.clear();
                service.orderState.resetTimer();
                service.orderState.finish();
                service.orderState.save();
            }
        }

    	service.closeOrder(orderId);

        if (service.hasActiveOrder() && !service.orderState.current.getId().equals(orderId)) {
            service.sounds.playSound("orderSound");
            return service.orderState.current.getId();
        }

        Order order = service.repository.orders.findNextActive();
		if (order != null) {
			if (!service.hasActiveOrder()) {
	        	service.tariffs.reset();
	            service.setActiveOrder(order, true);	            
			}			
			service.sounds.playSound("orderSound");
			return order.getId();
		}
        return 0;
    }

    @Override
    public List getRates() {
        List<Rate> rates = new ArrayList<Rate>();
        // Hidden rates are left out.
        for (Rate rate : (List<Rate>)service.tariffs.getRates()) {
            if (rate.isHidden()) {
                continue;
            }

            rates.add(rate);
        }

        Order order = getCurrentOrder();
        if (order != null) {
            Rate rate = order.getRate();
            // If the current order uses a custom rate, its base rate is added when it is missing,
            // so the list holds the base of the rate in use.
            if (rate != null && rate.isCustom() && !rates.contains(rate.getBase())) {
                rates.add(rate.getBase());
            }
        }
        
        return rates;
    }
    
    @Override
	public void setFlag(final int id, final boolean isCash) {
        // Every fiscal callback hears onCheckStarted first. Each begin() is matched by finish()
        // after its loop, here and in the timeout and response paths.
        for (SkatFiscalCallback callback : (ArrayList<SkatFiscalCallback>) service.fiscalCallbacks.begin()) {
            try {
                callback.onCheckStarted(id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        service.fiscalCallbacks.finish();

        // Servers without rq.ordercheck get a plain ORDERCHECK command with cash as 0 and noncash
        // as 1, so id 42 in cash gives "$ORDERCHECK;42;0". service.binder is set to this binder
        // first.
        if (!service.supports("rq.ordercheck")) {
            service.binder = this;
            service.send(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", id, isCash ? "0" : "1"));

            // Report a timeout to the fiscal callbacks if nothing arrives within 20 s
            handler.postDelayed(() -> {
                // Only onStateChanged removes this runnable. Otherwise, after 20 s, it reports
                // TIMEOUT with the local full receipt text to all fiscal callbacks.
                for (SkatFiscalCallback callback : (ArrayList<SkatFiscalCallback>) service.fiscalCallbacks.begin()) {
                    try {
                        callback.onCheckFailed(id, "TIMEOUT", service.tariffs.getReceiptText(true));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                service.fiscalCallbacks.finish();

            }, 20000);

        } else {
            // The request body is {"orderId":id,"isNoncash":!isCash}, and put failures are only
            // printed.
            JSONObject req = new JSONObject();
            try {
                req.put("orderId", id);
                req.put("isNoncash", !isCash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            service.request("ORDERCHECK", req, new RequestCallback() {
                @Override
                public void onResponse(String status, String error, List notifications) {
                    for (SkatFiscalCallback callback : (ArrayList<SkatFiscalCallback>) service.fiscalCallbacks.begin()) {
                        try {
                            // On success the raw response goes to onCheckReady with printCheckData
                            // as printable text, or the local full receipt when that is empty. A
                            // missing printCheckData throws, the exception is printed, and that
                            // callback gets nothing. An error goes to onCheckFailed with the local
                            // receipt.
                            if (error == null) {
                                JSONObject response = new JSONObject(status);
                                String printable = response.getString("printCheckData");
                                if (StringUtils.isEmpty(printable)) {
                                    printable = service.tariffs.getReceiptText(true);
                                }

                                callback.onCheckReady(id, status, printable);
                            } else {
                                callback.onCheckFailed(id, error, service.tariffs.getReceiptText(true));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    service.fiscalCallbacks.finish();
                }
            });
        }
	}

    @Override
	public Order getNextOrder() {
		return service.orderState.next;
	}
	
	@Override
    public String getSmsLog() {
        return service.smsLog;
    }

    @Override
	public Order getCurrentOrder() {
		Order order = service.getActiveOrder();
		// While the taximeter runs, the returned order's cost is refreshed from the running meter.
		if (service.tariffs.isRunning() && order != null) {
			order.setCost(service.tariffs.getCost());
		}
		return order;
	}

    @Override
    public void pauseOrder(int orderId) {
        // Only the active order with a matching id pauses the taximeter; other ids do nothing.
        if (service.hasActiveOrder() && service.orderState.current.getId().intValue() == orderId) {
            service.tariffs.pause();
        }
	}

    @Override
    public int getStatusCode() {
        return service.orderState.getStatus();
    }

    @Override
	public boolean hasFeature(String feature) {
		return service.features.contains(feature);
	}

    @Override
    public void log(String message) {
        Logger.log(message);
    }

    /**
     * The current order is completed through stopTaximeter with measured distance and
     * announcements. Any other stored order is passed to updateOrder.
     */
    @Override
    public void finishOrder(int id) {
        Order current = service.orderState.current;
        if (current != null && current.getId().intValue() == id) {
            stopTaximeter(0.0d, false, false);

        } else {
            Order order = service.repository.orders.getOrder(id);
            if (order != null) {
                service.updateOrder(order, false);
            }
        }
    }

    @Override
	public Order reportArrivalForPending(int id) {
        Order order;
        Integer oid;
        synchronized (service.orderState) {
            // The slot is cleared and the pending order selected first. If no pending order ends
            // up selected, null is returned and nothing is sent.
            service.slot = null;
            service.selectPending(id);

            if (!service.isPendingSelected()) {
                return null;
            }

			// The order comes from getCurrentOrder, so its cost reflects a running taximeter, and
			// it is set to status 3.
			order = getCurrentOrder();

            oid = order.getId();
            order.setUnread(false);
            order.setStatus(3);

            // The state is saved, then the wait timer starts from the tariff's wait minutes in
            // seconds, so 3 minutes give 180. The taximeter is then reset and prepared, and the
            // state is saved again.
            service.orderState.save();
			service.orderState.startTimer(service.tariffs.getWaitMinutes() * 60, true);

            service.tariffs.reset();
			service.tariffs.prepare();

            service.orderState.save();

            service.repository.orders.update(order);
        }

        // ONPLACE is sent after the lock is released, using the id captured inside it.
        if (service.location != null) {
            sendNotification(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", oid, service.location.getLongitude(), service.location.getLatitude()));
        } else {
            sendNotification(String.format(Locale.ENGLISH, "$ONPLACE;%s", oid));
        }
		return order;
	}

    @Override
    public Order getOrderAt(int id) {
        // The taximeter's own order object is returned when it is not final and its id matches.
        // Otherwise the stored order is filled, and if it is the current order on a running
        // taximeter, it gets the running cost.
        Order order = service.tariffs.getOrder();
        if (order != null && !OrderStatus.isFinal(order.getStatus())&& order.getId() != null && order.getId().intValue() == id) {
            return order;
        }

        Order stored = service.repository.orders.getOrder(id);
        if (stored == null) {
            return null;
        }

        service.fillOrder(stored);
        if (service.tariffs.isRunning() && service.orderState.current.getId().equals(stored.getId())) {
            stored.setCost(service.tariffs.getCost());
        }

        return stored;
    }

    @Override
    public List getOrders() {
        // Each stored entity is wrapped in a new Order; getReservedOrders and getSubscriptions do
        // the same for their lists.
        List<OrderEntity> orders = service.repository.orders.listAll();
        List<Order> outs = new ArrayList<>();
        for (OrderEntity db : orders) {
            outs.add(new Order(db));
        }

        return outs;
    }

    @Override
    public List getReservedOrders() {
        List<OrderEntity> history = service.repository.orders.listReserved();
        List<Order> outs = new ArrayList<>();
        for (OrderEntity db : history) {
            outs.add(new Order(db));
        }

        return outs;
    }

    @Override
    public List getSubscriptions() {
        List<OrderEntity> subscriptions = service.repository.orders.listSubscribed();
        List<Order> outs = new ArrayList<>();
        for (OrderEntity db : subscriptions) {
            outs.add(new Order(db));
        }

        return outs;
    }

    @Override
	public List refreshOrderExtras(List extras)
    {
		Order currentOrder = service.orderState.current;

		if (currentOrder == null) {
			return null;
		}

        AppLogger.debug("skat", "Текущий заказ: " + currentOrder.getId());

		// Each extra is linked to its stored global extra, and, if that has a rate id the tariffs
		// know, to that rate. Extras without a stored entry are kept unchanged.
		Iterator<OrderExtra> ss = extras.iterator();
		while (ss.hasNext()) {
			OrderExtra ge = ss.next();
			int qid = ge.getExtraId();
			GlobalExtraEntity entry = (GlobalExtraEntity) service.repository.extras.findById(qid);
            if (entry == null) {
                continue;
            }

            ge.setGlobalExtra(new GlobalExtra(entry));

            Integer ri = entry.rateId;
            if (ri == null) {
                continue;
            }

			Rate r = service.tariffs.getRate(ri);
			if (r == null) {
				continue;
			}
			ge.setRate(r);
		}

		// On a running taximeter the order takes the extras returned by applyExtras; otherwise it
		// takes the list as given.
		if (service.tariffs.isRunning() && service.orderState.current.getId().equals(currentOrder.getId())) {
			currentOrder.setExtras(service.tariffs.applyExtras(extras));
		}
		else {
			currentOrder.setExtras(extras);
		}
        // The JSON sent is built from the list passed in, not from what applyExtras returned.
        // SETEXTRAS goes out only for remote orders, and the order's extras are returned.
        JSONArray array = new JSONArray();
        Iterator<OrderExtra> se = extras.iterator();
        while (se.hasNext()) {
            OrderExtra ge = se.next();
            array.put(ge.toJson());
        }

        if (currentOrder.isRemote()) {
            sendNotification(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", currentOrder.getId(), array.toString()));
        }
		service.notifyOrder(currentOrder);
		return currentOrder.getExtras();
	}

    @Override
	public List getArticles() {
		List<Article> dbList = new ArrayList<>();

        List<ArticleEntity> list = service.repository.articles.getAll();
        // A null article list yields an empty result.
        if (list != null) {
            for (ArticleEntity dbItem : list) {
                dbList.add(new Article(dbItem));
            }
        }

		return dbList;
	}

    /**
     * Appends "phone > code" to smsLog, one entry per line. The first entry has no leading
     * newline. getSmsLog returns this log.
     */
    @Override
    public void sendSms(String phone, String code) {
        if (service.smsLog.length() != 0) {
            service.smsLog += "\n" + phone + " > " + code;
        }
        else {
            service.smsLog += phone + " > " + code;
        }
        sendCommand("SMS", new String[] {phone, code});
    }

    @Override
    public Article findArticle(String id) {
        ArticleEntity art = service.repository.articles.findByKey(id);
        if (art != null) {
            return new Article(art);
        }
        return null;
    }

    @Override
    public void saveArticle(Article article) {
        service.repository.articles.save(article.entity);
    }

    @Override
    public Article getArticle(int id) {
        // The stored article is returned at once, or null if absent, and $ADSITEM asks the server
        // for it in either case.
        ArticleEntity art = (ArticleEntity) service.repository.articles.findById(id);
        Article article = art != null ? new Article(art) : null;
        service.send(String.format("$ADSITEM;%s", id));
        return article;
    }

    @Override
	public PendingOrder getNextPendingOrder() {
        return service.getNextPendingOrder();
    }

    @Override
    public Order startPendingOrder(int id) {
        synchronized (service.orderState) {
            // Selection starts as in reportArrivalForPending, and null is returned when no pending
            // order is selected.
            service.slot = null;
            service.selectPending(id);

            if (!service.isPendingSelected()) {
                return null;
            }

            Order order = service.repository.orders.getOrder(id);

            order.setUnread(false);
            service.orderState.resetTimer();

            if (service.preferences.getString("play_hello", "1").equals("1")) {
               // The greeting uses playNow here, while the other starts use play.
               service.sounds.playNow(service.sounds.phrases.hello());
            }

            if (service.location != null) {
                // ORDST reports status 4 directly. When a location is known, coordinates are
                // included and a location update follows.
                sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;4;%f;%f", order.getId(), service.location.getLongitude(), service.location.getLatitude()));
                service.sendLocation();
            } else {
                sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
            }

            service.tariffs.reset();

            // After the reset, the order's rate is applied if the taximeter is not running: a
            // standard rate by its id, a custom rate as the object itself.
            if (order.hasRate() && !service.tariffs.isRunning()) {
                Rate rate = order.getRate();
                if (!rate.isCustom()) {
                    service.tariffs.setRateById(rate.getId());
                }
                else {
                    service.tariffs.setRate(rate);
                }
            }
            // The taximeter starts before status 4 is set and onOrderStarted is called. The state
            // is saved and the order stored last.
            service.tariffs.start(order, false, true);

            service.setStatus(4);

            service.onOrderStarted(order);
            service.orderState.save();

            service.repository.orders.update(order);
            return order;
        }
    }

    @Override
    public void requestNextOrder(int orderId) {
        Order order = service.getActiveOrder();
        // A next order may be requested only without an active order or while the active one is in
        // status 4. Otherwise message 100 is shown and nothing is sent.
        if (order != null && order.getStatus().intValue() != 4) {
            service.showMessage(100, service.getString(R.string.next_order_only_on_process));
            return;
        }
        service.send("$FORD;" + orderId);
    }

    @Override
    public void callClient(int orderId) {
        long time = new Date().getTime();
        // Client calls are throttled to one per 10 seconds
        if (time - service.lastClientCall < 10000L) {
            AppLogger.debug("SkatServiceBinder", "Звоним слишком часто");
            return;
        }
        // The time is recorded before sending, so a call dropped for lack of a connection still
        // blocks the next 10 seconds. Calls at 0 s and 9.5 s send once, and a call at 10 s sends
        // again.
        service.lastClientCall = time;
        synchronized (service.orderState) {
            sendNotification(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", orderId));
        }
    }

    @Override
    public Location getLocation() {
        // Returns null while location is unavailable, even if a last location is held.
        if (!service.isLocationAvailable()) {
            return null;
        }
        return service.location;
    }

    @Override
    public List getSubscriptionList() {
        return service.subscriptions;
    }

    @Override
    public void refresh() {
        service.refresh();
    }

    @Override
    public void clearArticles() {
        service.repository.articles.clear();
    }

    @Override
    public void requestLogin() {
        AppLogger.debug("SkatServiceBinder", "Запрос логина "
                + service.preferences.getBoolean("asklogin", false) + " && " + !service.credentialsSet);
        // Login is asked for only when asklogin is true and no credentials have been set; each
        // status callback then gets onLoginRequired. The connection attempt follows in either
        // case.
        if (service.preferences.getBoolean("asklogin", false) && !service.credentialsSet) {
            AppLogger.debug("SkatServiceBinder", "Запрос логина");
            for (SkatStatusCallback callback : (ArrayList<SkatStatusCallback>) service.statusCallbacks.begin()) {
                try {
                    callback.onLoginRequired();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            service.statusCallbacks.finish();
        }
        service.connect();
    }

    @Override
    public void disablePendingOrderMessage() {
        AppLogger.debug("skat", "Отключаем показ предварительного заказа в сообщении");
        service.showPendingInMessage = false;
    }

    @Override
    public void restoreActiveOrder() {
        // A stored active order is restored on a reset taximeter, and the method returns without
        // connecting; it connects only when no such order exists.
        Order order = service.repository.orders.findNextActive();
        if (order != null) {
            service.tariffs.reset();
            service.setActiveOrder(order, true);
            return;
        }
        service.connect();
    }

    @Override
    public void requestOrderStatus(int orderId) {
        sendNotification("$GETORDSTATUS;" + orderId);
    }

    @Override
    public int[] getOrderTimes() {
        // Comma-separated integers, e.g. "5,10,15" or "5, 10, 15" gives [5, 10, 15]. Each entry must
        // parse as an int, or parseInt throws NumberFormatException; the empty default does too.
        String[] values = service.preferences.getString("orderTimeChoose", "").split(",");
        int[] times = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            times[i] = Integer.parseInt(values[i].trim());
        }
        return times;
    }

    @Override
    public void reconnect() {
        service.reconnect();
    }

    @Override
    public boolean isDistanceRequestEnabled() {
        // Both the server feature rq.getdistance and the request_distance_enable preference "1"
        // are needed, and the preference defaults to "0".
        return service.supports("rq.getdistance") && "1".equals(service.preferences.getString("request_distance_enable", "0"));
    }

    @Override
    public List getServers() {
        return service.connection.getServers();
    }

    @Override
    public void setCredentials(String login, String password) {
        AppLogger.debug("skat", "Устанавливаем логин и пароль: " + login);
        // credentialsSet becomes true even when no connection exists to take the credentials, and
        // onCredentialsChanged is called in both cases.
        service.credentialsSet = true;
        if (service.connection != null) {
            service.connection.setCredentials(login, password);
        }
        service.onCredentialsChanged();
    }

    @Override
    public int getOrderTimeout() {
        return service.getOrderTimeout();
    }

    @Override
    public List getGlobalExtras() {
        return service.getGlobalExtras();
    }

    @Override
    public boolean isConnected() {
        return service.connected;
    }

    @Override
    public ChatChannel getChannel(String key) {
        ChatChannelEntity entity = (ChatChannelEntity) service.repository.chatChannels.findById(key);
        if (entity == null) {
            return null;
        }
        return new ChatChannel(entity);
    }

    @Override
    public void setActiveOrder(Order order) {
        AppLogger.info("skat", "Устанавливаем активный заказ");
        service.setActiveOrder(order, true);
    }

    @Override
    public List getTariffs() {
        // The tariffs' list is returned as held, and it is null while not loaded.
        List rates = service.tariffs.rates;
        if (rates == null) {
            AppLogger.info("SKAT", "Тарифы не загружены");
        }
        return rates;
    }

    @Override
    public int getStatusTimeout() {
        return service.getStatusTimeout();
    }

    @Override
    public String getReceipt(boolean full) {
        return service.tariffs.getReceiptText(full);
    }

    @Override
    public void requestDistance(Location start, Location end, ResultReceiver receiver) {
        // A null receiver is ignored. Once the posted work runs, a request that cannot be made
        // answers code 1, and a sent request is answered by DistanceCallback.
        if (receiver == null) {
            return;
        }
        handler.post(() -> {
            if (isDistanceRequestEnabled() && isConnected() && service.connection != null && start != null && end != null) {
                try {
                    JSONObject request = new JSONObject();
                    // Points go as [latitude, longitude] arrays under "s" and "e", e.g.
                    // {"s":[55.0,37.0],"e":[55.1,37.2]}.
                    request.put("s", new JSONArray().put(start.getLatitude()).put(start.getLongitude()));
                    request.put("e", new JSONArray().put(end.getLatitude()).put(end.getLongitude()));
                    service.request("GETDISTANCE", request, new DistanceCallback(this, receiver));
                    return;
                } catch (JSONException | RuntimeException ex) {
                    AppLogger.warn("SkatServiceBinder", "GETDISTANCE failed: " + ex);
                    receiver.send(1, null);
                    return;
                }
            }
            receiver.send(1, null);
        });
    }

    /**
     * Reports payment: ORDPAY with the noncash.ordpay feature, otherwise ORDST with 100. It logs
     * the payment, then closes the order through closeOrder if it is the active one. Returns the
     * next order id, or 0 when another or no order is active. closeOrder throws if the stored
     * status is not yet final.
     */
    @Override
    public int payOrder(int orderId) throws RemoteException {
        int next;
        synchronized (service.orderState) {
            // Payment has its own ORDPAY command when the server has noncash.ordpay; otherwise it
            // is reported as status 100 through ORDST.
            if (hasFeature("noncash.ordpay")) {
                sendNotification(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
            } else {
                sendNotification(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
            }
            service.orderLog.paid(String.valueOf(orderId));
            if (!service.hasActiveOrder() || orderId != service.orderState.current.getId().intValue()) {
                return 0;
            }
            // closeOrder takes the same orderState lock again, and Java monitors are reentrant, so
            // this does not block.
            next = closeOrder(orderId);
        }
        return next;
    }

    @Override
    public void completeOrder(int cost) {
        synchronized (service.orderState) {
            if (service.hasActiveOrder()) {
                Order order = service.orderState.current;
                // A direct order with a negative id, such as -417, returns without sending CMPLT.
                if (order.isDirect() && order.getId().intValue() < 0) {
                    AppLogger.debug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");
                    return;
                }
                // CMPLT here carries only the id and an integer cost, e.g. "$CMPLT;42;350". A
                // closed order is left as it is, and any other is finished and saved.
                sendNotification(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", order.getId(), cost));
                if (service.orderState.current.isClosed()) {
                    return;
                }
                service.orderState.finish();
                service.orderState.save();
            }
        }
    }
}
