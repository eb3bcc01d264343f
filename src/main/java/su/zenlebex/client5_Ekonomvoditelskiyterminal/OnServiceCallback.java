/*
 * Declares the handlers of the main screen and, in CallbackBase, an adapter that takes the
 * service's ClientCallback events and forwards each one to these handlers. CallbackBase is an
 * abstract Binder that implements both interfaces, so a concrete subclass only supplies the
 * OnServiceCallback handlers while the service-facing methods are already routed. Most events map
 * one to one. Some merge several events into one handler, split one event into two calls, convert
 * units or drop arguments, and a few have empty bodies. Every method declares RemoteException, so
 * a handler may throw it back through the binder call.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatusUtils;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

/**
 * Обработчики главного экрана (их реализует ServiceCallback). Сервис шлёт свои события под
 * другими именами (ClientCallback); CallbackBase передаёт каждое событие обработчику, задача
 * которого показывает эти данные.
 */
public interface OnServiceCallback extends IInterface {

    /**
     * Fed by onCurrentOrderReset with the order the service has just reset.
     */
    void onCurrentOrderCleared(Order order) throws RemoteException;

    void onRatesUpdated() throws RemoteException;

    /**
     * Receives the sender, text and show flag of onSms unchanged.
     */
    void onSmsReceived(String from, String text, boolean show) throws RemoteException;

    void onTimerSync(boolean enabled, boolean onplaceVisible, boolean fixT, int orderTime, boolean rejectVisible, boolean clientNotOutVisible) throws RemoteException;

    /**
     * Fed by onBillingInfo; its Double amount is unboxed into price, so a null amount cannot be
     * delivered.
     */
    void onPriceQuoted(String description, double price) throws RemoteException;

    void onOrderStarted(Order order) throws RemoteException;

    /**
     * Receives the order, result and waiting seconds of onTaxometrResult unchanged.
     */
    void onTaxometrFinished(Order order, TaxometrResult result, int waitSeconds) throws RemoteException;

    /**
     * In CallbackBase only onError feeds this handler; warnings go to onToastMessage instead.
     */
    void onErrorMessage(String message) throws RemoteException;

    void onSettingsUpdated() throws RemoteException;

    /**
     * Fed by onOrderCancelled; the Integer id is unboxed on the way, so it must not be null.
     */
    void onPreorderCancelled(int orderId) throws RemoteException;

    void onLoginDialogShow() throws RemoteException;

    void onServiceDisabled(int code) throws RemoteException;

    void onOrderDetailsReceived(Order order) throws RemoteException;

    /**
     * Fed by onPostpaidBillingInfo: the message goes to fare, the unboxed Double amount goes to
     * amount, and the billingTime string lands in description.
     */
    void onFareInfo(String fare, double amount, String description) throws RemoteException;

    /**
     * Receives every state from onConnectionStateChanged, including those below 2, and always
     * before any onConnected for the same change.
     */
    void onServiceStateChanged(int state) throws RemoteException;

    /**
     * Called only after onRegionMarked for the same event; the position itself carries no region
     * id.
     */
    void onQueuePositionChanged(int position) throws RemoteException;

    /**
     * Called on each state change with state 2 or higher, so a move from 2 to 3 calls it a second
     * time.
     */
    void onConnected() throws RemoteException;

    void onCarsLoaded(List<String> cars) throws RemoteException;

    void onMessageTemplatesUpdated() throws RemoteException;

    void onOrderPreviewed(Order order) throws RemoteException;

    void onOrderCheckReceived(int orderId, String check) throws RemoteException;

    void onPageRequested(int page) throws RemoteException;

    /**
     * Fed by onPrepaidBillingInfo: message becomes fare, the unboxed Double amount becomes
     * fareDiscount, and duration becomes fareFreeMinutes.
     */
    void onFareEstimated(String fare, double fareDiscount, int fareFreeMinutes) throws RemoteException;

    /**
     * Fed by onOrderConfirmed with its Integer minutes unboxed, so a null value cannot reach here.
     */
    void onOrderTaken(int minutes) throws RemoteException;

    void onRegionsUpdated() throws RemoteException;

    void onCurrentRateChanged(String rateName, String kmCost, String standCost) throws RemoteException;

    void onStatusTextChanged(String text) throws RemoteException;

    void onPreorderReceived(Order order) throws RemoteException;

    void onBalanceUpdated(String balance) throws RemoteException;

    void onPreorderClosed(int orderId) throws RemoteException;

    void onUnbanned() throws RemoteException;

    /**
     * Reached in two ways: onActiveOrderCompleted passes its own payment flag, and onOrderRemoved
     * passes false for any reason that OrderStatusUtils.isCancelled rejects.
     */
    void onOrderCompleted(boolean paymentReceived) throws RemoteException;

    void onBanned(int minutes) throws RemoteException;

    void onPhotoReportRequested(String reason) throws RemoteException;

    void onFreeOrderCountUpdated(int regionId, int freeOrders) throws RemoteException;

    void onDriverCountUpdated(int regionId, int drivers) throws RemoteException;

    /**
     * CallbackBase always passes accept as true when it forwards onReservedOrderConfirmRequest.
     */
    void onPreorderConfirmRequested(Order order, boolean accept) throws RemoteException;

    void onBusyUpdated(boolean busy) throws RemoteException;

    void onTaxometrReset() throws RemoteException;

    void onExtrasLoaded(List<GlobalExtra> data) throws RemoteException;

    void onFreeOrdersLoaded(List<String> orders) throws RemoteException;

    /**
     * Fed by onReservedOrderOffer with its notify flag unchanged.
     */
    void onPreorderBound(Order order, boolean notify) throws RemoteException;

    void onPrepaidTimeUpdated(int prepaidTime) throws RemoteException;

    /**
     * Receives both ordinary status changes and cancellation reasons from onOrderRemoved, so a
     * server-side cancellation arrives here as a status code.
     */
    void onOrderStatusUpdated(int status) throws RemoteException;

    void onQueueChanged(int regionId, int freeOrders) throws RemoteException;

    /**
     * Takes seconds; CallbackBase multiplies the service's minutes by 60 before calling it.
     */
    void onCountdownChanged(int seconds) throws RemoteException;

    void onFreeOrderReceived(int orderId, int regionId, String text) throws RemoteException;

    void onReservedOrdersCountUpdated(int count) throws RemoteException;

    void onOrderTimesUpdated() throws RemoteException;

    /**
     * onReservedOrderUpdated drops its updated flag, so this handler gets only the order.
     */
    void onPreorderUpdated(Order order) throws RemoteException;

    void onReceiptRequested() throws RemoteException;

    void onOrderCountsUpdated(int proposed, int queued, String firstAddress) throws RemoteException;

    /**
     * Shared sink for onOrderRejected, onNotice, onServerMessage and onMessage. The handler cannot
     * tell which event produced the text, and the title and header of onMessage are lost.
     */
    void onInfoMessage(String text) throws RemoteException;

    void onProfileUpdated(String profileName, boolean multiple) throws RemoteException;

    void onAdvertDialogShow() throws RemoteException;

    void onOrderActivated(Order order) throws RemoteException;

    /**
     * Fed by onProfileProposed; the Integer profileId is unboxed, so it must be non-null.
     */
    void onProfileOffered(String profileName, int profileId) throws RemoteException;

    /**
     * Every call CallbackBase makes passes active as true, because the service's onOrderChanged
     * has no such flag.
     */
    void onOrderChanged(Order order, boolean active) throws RemoteException;

    /**
     * Fed by onCurrentOrderSet; setting the current order is what reaches the screen as
     * acceptance.
     */
    void onOrderAccepted(Order order) throws RemoteException;

    void onAdsCountUpdated(int count) throws RemoteException;

    /**
     * Receives onProfileChangeError and onWarning, each with its isLong flag unchanged.
     */
    void onToastMessage(String message, boolean isLong) throws RemoteException;

    /**
     * onTaxometerState passes all thirteen values through in the same order; its amount arrives
     * here as price.
     */
    void onTaxometrUpdated(boolean running, float distance, long price, int standTime, int stopCount, String discount, float speed, int tripTime, int totalTime, boolean paused, String rateName, String kmCost, String standCost) throws RemoteException;

    /**
     * Fed by onPolygonsChanged with the polygon list unchanged.
     */
    void onRegionsLoaded(List<RegionPolygon> list) throws RemoteException;

    void onRegionMarked(int regionId) throws RemoteException;

    void onWaitingStopped() throws RemoteException;

    void onRegionInfoUpdated(int regionId, int drivers, int freeOrders) throws RemoteException;

    /**
     * Fed by onReservedOrder.
     */
    void onMyPreorderAdded(Order order) throws RemoteException;

    void onServiceMessage(String message) throws RemoteException;

    void onCommand(String command) throws RemoteException;

    void onStatusCode(int code) throws RemoteException;


    /**
     * Implements none of the handlers declared above and leaves all of them to the subclass. Each
     * routing method calls at most two handlers, synchronously, on the thread that delivered the
     * event.
     */
    abstract class CallbackBase extends Binder implements OnServiceCallback, ClientCallback {

        /**
         * The object is its own Binder, so it returns itself rather than a separate stub.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A lost connection goes to onDisconnected rather than to onServiceStateChanged, so no
         * state number reaches the screen for it.
         */
        @Override
        public void onConnectionLost() throws RemoteException {
            onDisconnected();
        }

        /**
         * Ignored: no handler runs while a connection is being set up.
         */
        @Override
        public void onConnecting() throws RemoteException {}

        /**
         * For example, state 1 calls only onServiceStateChanged, and state 3 calls it and then
         * onConnected, so the handler already holds the new state when onConnected runs.
         */
        @Override
        public void onConnectionStateChanged(int state) throws RemoteException {
            onServiceStateChanged(state);
            // 2 и 3 - сессия с сервером начата
            if (state >= 2) onConnected();
        }

        @Override
        public void onProfileChanged(String profileName, boolean multiple) throws RemoteException {
            onProfileUpdated(profileName, multiple);
        }

        @Override
        public void onProfileProposed(String profileName, Integer profileId) throws RemoteException {
            onProfileOffered(profileName, profileId);
        }

        @Override
        public void onProfileChangeError(String message, boolean isLong) throws RemoteException {
            onToastMessage(message, isLong);
        }

        @Override
        public void onBalanceChanged(String balance) throws RemoteException {
            onBalanceUpdated(balance);
        }

        @Override
        public void onPrepaidTimeChanged(int prepaidTime) throws RemoteException {
            onPrepaidTimeUpdated(prepaidTime);
        }

        @Override
        public void onExtrasChanged(List<GlobalExtra> extras) throws RemoteException {
            onExtrasLoaded(extras);
        }

        @Override
        public void onPolygonsChanged(List<RegionPolygon> polygons) throws RemoteException {
            onRegionsLoaded(polygons);
        }

        @Override
        public void onBusyStateChanged(boolean busy) throws RemoteException {
            onBusyUpdated(busy);
        }

        @Override
        public void onRegionsChanged() throws RemoteException {
            onRegionsUpdated();
        }

        @Override
        public void onMessageTemplatesChanged() throws RemoteException {
            onMessageTemplatesUpdated();
        }

        @Override
        public void onOrderTimesChanged() throws RemoteException {
            onOrderTimesUpdated();
        }

        @Override
        public void onRatesChanged() throws RemoteException {
            onRatesUpdated();
        }

        @Override
        public void onSettingsChanged() throws RemoteException {
            onSettingsUpdated();
        }

        @Override
        public void onAdsCountChanged(int count) throws RemoteException {
            onAdsCountUpdated(count);
        }

        @Override
        public void onCurrentOrderSet(Order order) throws RemoteException {
            onOrderAccepted(order);
        }

        @Override
        public void onCurrentOrderReset(Order order) throws RemoteException {
            onCurrentOrderCleared(order);
        }

        @Override
        public void onOrderChanged(Order order) throws RemoteException {
            // Сервис сообщает только об изменении текущего заказа
            onOrderChanged(order, true);
        }

        @Override
        public void onOrderDetails(Order order) throws RemoteException {
            onOrderDetailsReceived(order);
        }

        /**
         * For example, 5 minutes become 300 seconds; the product is an int, so only values up to
         * Integer.MAX_VALUE / 60 convert without overflow.
         */
        @Override
        public void onArrivalTimeChanged(int minutes) throws RemoteException {
            // Сервис шлёт минуты, таймер прибытия считает секунды
            onCountdownChanged(minutes * 60);
        }

        @Override
        public void onOrderStatusChanged(int status) throws RemoteException {
            onOrderStatusUpdated(status);
        }

        @Override
        public void onOrderConfirmed(Integer minutes) throws RemoteException {
            onOrderTaken(minutes);
        }

        @Override
        public void onOrderRejected(String message) throws RemoteException {
            onInfoMessage(message);
        }

        /**
         * Ignored: no handler is called for an order cleared by id.
         */
        @Override
        public void onOrderCleared(int orderId) throws RemoteException {}

        @Override
        public void onActiveOrderCompleted(boolean paymentReceived) throws RemoteException {
            onOrderCompleted(paymentReceived);
        }

        /**
         * Any reason that isCancelled rejects is shown as a finished order with no payment
         * received.
         */
        @Override
        public void onOrderRemoved(Integer reason) throws RemoteException {
            // отмена заказа сервером доходит до экрана своим статусом
            if (OrderStatusUtils.isCancelled(reason)) {
                // The cancellation reason is handed over as the order status, unboxed to int.
                onOrderStatusUpdated(reason);
            } else {
                onOrderCompleted(false);
            }
        }

        @Override
        public void onOrderCancelled(Integer orderId) throws RemoteException {
            onPreorderCancelled(orderId);
        }

        @Override
        public void onDriverOrderRegistered(Order order) throws RemoteException {
            onOrderActivated(order);
        }

        @Override
        public void onOrderCheck(Integer orderId, String check) throws RemoteException {
            onOrderCheckReceived(orderId, check);
        }

        @Override
        public void onTaxometerState(boolean isRunning, float distance, long amount, int standTime, int stopCount,
                String discount, float speed, int tripTime, int totalTime, boolean paused,
                String rateName, String kmCost, String standCost) throws RemoteException {
            onTaxometrUpdated(isRunning, distance, amount, standTime, stopCount, discount, speed,
                    tripTime, totalTime, paused, rateName, kmCost, standCost);
        }

        @Override
        public void onTaxometrResult(Order order, TaxometrResult result, int waitSeconds) throws RemoteException {
            onTaxometrFinished(order, result, waitSeconds);
        }

        /**
         * Ignored: a changed free-order timeout calls no handler.
         */
        @Override
        public void onFreeTimeoutChanged(int minutes) throws RemoteException {}

        @Override
        public void onReservedOrder(Order order) throws RemoteException {
            onMyPreorderAdded(order);
        }

        @Override
        public void onReservedOrderOffer(Order order, boolean notify) throws RemoteException {
            onPreorderBound(order, notify);
        }

        @Override
        public void onReservedOrderReceived(Order order) throws RemoteException {
            onPreorderReceived(order);
        }

        @Override
        public void onReservedOrderUpdated(Order order, boolean updated) throws RemoteException {
            onPreorderUpdated(order);
        }

        @Override
        public void onReservedOrderConfirmRequest(Order order) throws RemoteException {
            onPreorderConfirmRequested(order, true);
        }

        @Override
        public void onReservedOrderCount(int reservedCount) throws RemoteException {
            onReservedOrdersCountUpdated(reservedCount);
        }

        @Override
        public void onOrderCountsChanged(int proposed, int queued, String firstAddress) throws RemoteException {
            onOrderCountsUpdated(proposed, queued, firstAddress);
        }

        @Override
        public void onRegionInfo(int regionId, int drivers, int freeOrders) throws RemoteException {
            onRegionInfoUpdated(regionId, drivers, freeOrders);
        }

        /**
         * Splits one event into two handler calls; the regionId reaches the screen only through
         * onRegionMarked.
         */
        @Override
        public void onQueuePosition(int regionId, int position) throws RemoteException {
            // отметка района снимает прежние отметки вместе с местом, место ставится после неё
            onRegionMarked(regionId);
            onQueuePositionChanged(position);
        }

        @Override
        public void onDriverCountChanged(int regionId, int drivers) throws RemoteException {
            onDriverCountUpdated(regionId, drivers);
        }

        @Override
        public void onFreeOrderCountChanged(int regionId, int freeOrders) throws RemoteException {
            onFreeOrderCountUpdated(regionId, freeOrders);
        }

        @Override
        public void onFreeOrder(int orderId, int regionId, String text) throws RemoteException {
            onFreeOrderReceived(orderId, regionId, text);
        }

        @Override
        public void onFreeOrders(List<String> orders) throws RemoteException {
            onFreeOrdersLoaded(orders);
        }

        @Override
        public void onOrderUnavailable(int orderId) throws RemoteException {
            onPreorderClosed(orderId);
        }

        @Override
        public void onCars(List<String> cars) throws RemoteException {
            onCarsLoaded(cars);
        }

        @Override
        public void onSms(String from, String text, boolean show) throws RemoteException {
            onSmsReceived(from, text, show);
        }

        @Override
        public void onNotice(String text) throws RemoteException {
            onInfoMessage(text);
        }

        @Override
        public void onServerMessage(String text) throws RemoteException {
            onInfoMessage(text);
        }

        @Override
        public void onMessage(String message, String title, String header) throws RemoteException {
            onInfoMessage(message);
        }

        @Override
        public void onWarning(String text, boolean isLong) throws RemoteException {
            onToastMessage(text, isLong);
        }

        @Override
        public void onError(String text) throws RemoteException {
            onErrorMessage(text);
        }

        /**
         * Ignored: a failed request calls no handler, so the screen shows nothing for it.
         */
        @Override
        public void onRequestFailed() throws RemoteException {}

        @Override
        public void onPhotoReportRequired(String reason) throws RemoteException {
            onPhotoReportRequested(reason);
        }

        @Override
        public void onBan(int minutes) throws RemoteException {
            onBanned(minutes);
        }

        @Override
        public void onUnban() throws RemoteException {
            onUnbanned();
        }

        @Override
        public void onBillingInfo(String message, Double amount) throws RemoteException {
            onPriceQuoted(message, amount);
        }

        @Override
        public void onPrepaidBillingInfo(String message, Double amount, int duration) throws RemoteException {
            onFareEstimated(message, amount, duration);
        }

        @Override
        public void onPostpaidBillingInfo(String message, Double amount, String billingTime) throws RemoteException {
            onFareInfo(message, amount, billingTime);
        }
    }
}
