/*
 * Receives the service's callbacks and hands each one to the activity as a small task object, so
 * view work happens on the thread behind activity.mainHandler rather than on the thread that
 * delivered the callback. Each task is built with this callback and reaches views, controllers and
 * order state through its activity field. Most methods only post. onCarsLoaded and
 * onProfileUpdated use runOnUiThread instead, while onServiceStateChanged and onRegionsLoaded
 * change activity fields directly on the calling thread. Tasks posted to mainHandler without delay
 * run in the order they were posted.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;

import java.util.List;
import java.util.TimerTask;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

/**
 * Обратный вызов из сервиса
 */
class ServiceCallback extends OnServiceCallback.CallbackBase {

    /**
     * Shared by every task: tasks read and write the activity's views, handler and order fields
     * through callback.activity, so the callback must be built with the activity whose screen it
     * updates.
     */
    final MainActivity activity;

    /**
     * Keeps the activity for the callback's whole life; every task below is constructed with this
     * callback rather than with the activity itself.
     */
    ServiceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCurrentOrderCleared(final Order order) {
        activity.mainHandler.post(new OrderDisplayRunnable(this, order));
    }

    @Override
    public void onRatesUpdated() throws RemoteException {
        activity.mainHandler.post(new DataSyncRunnable(this));
    }

    @Override
    public void onSmsReceived(final String from, final String text, final boolean show) throws RemoteException {
        activity.mainHandler.post(new SmsReceivedTask(this, from, text, show));
    }

    @Override
    public void onTimerSync(boolean enabled, boolean onplaceVisible, boolean fixT, int orderTime, boolean rejectVisible, boolean clientNotOutVisible) throws RemoteException {
        Log.d("skat", "Обновление таймера от службы: "+orderTime+" "+fixT);
        // fixT appears only in this log line; ButtonsUpdate receives the other flags and orderTime
        // in the same order as the parameters.
        activity.mainHandler.post(new ButtonsUpdate(this, enabled, onplaceVisible, orderTime, rejectVisible, clientNotOutVisible));
    }

    @Override
    public void onPriceQuoted(String description, double price) {
        activity.mainHandler.post(new PaymentConfirm(this, description, price));
    }

    @Override
    public void onOrderStarted(Order order) throws RemoteException {
        activity.mainHandler.post(new RouteViewRunnable(this, order));
    }

    @Override
    public void onTaxometrFinished(final Order order, TaxometrResult result, int waitSeconds) throws RemoteException {
        // The task's argument order differs from the callback's: the result and waitSeconds come
        // first and the order last.
        activity.mainHandler.post(new TaxometrUpdate(this, result, waitSeconds, order));
    }

    @Override
    public void onErrorMessage(String message) throws RemoteException {
        activity.mainHandler.post(new SimpleMessageTask(this, message));
    }

    @Override
    public void onSettingsUpdated() throws RemoteException {
        activity.mainHandler.post(new ApplySettingsRunnable(this));
    }

    @Override
    public void onPreorderCancelled(int orderId) throws RemoteException {
        Log.d("skat", "Отменен предварительный заказ");
        activity.mainHandler.post(new PreorderCancelled(this, orderId));
    }

    @Override
    public void onLoginDialogShow() throws RemoteException {
        Log.d("skat", "Показываем диалог логина");
        activity.mainHandler.post(new LoginDialogTask(this));
    }

    @Override
    public void onServiceDisabled(int code) {
        activity.mainHandler.post(new ScreenSwitchByCodeTask(this, code));
    }

    @Override
    public void onOrderDetailsReceived(Order order) throws RemoteException {
        Log.d("skat", "Получены детали заказа в активити");
        activity.mainHandler.post(new OrderDetailsRunnable(this, order));
    }

    @Override
    public void onFareInfo(String fare, double amount, String description) {
        // Arguments are reordered for PaymentConfirmAt, with description ahead of fare and amount.
        activity.mainHandler.post(new PaymentConfirmAt(this, description, fare, amount));
    }

    @Override
    public void onServiceStateChanged(int state) throws RemoteException {
        // Written directly instead of posted, so the new state is set as soon as the callback
        // runs, before tasks already queued on mainHandler have executed.
        activity.serviceState = state;
    }

    @Override
    public void onQueuePositionChanged(int position) throws RemoteException {
        activity.mainHandler.post(new QueuePositionRunnable(this, position));
    }

    @Override
    public void onConnected() throws RemoteException {
        activity.mainHandler.post(new ScreenSwitchTask(this));
    }

    @Override
    public void onCarsLoaded(List<String> cars) throws RemoteException {
        // runOnUiThread runs the task at once when called on the UI thread and otherwise posts it
        // to the UI thread's queue, so this task can run ahead of tasks already waiting on
        // mainHandler.
        activity.runOnUiThread(new CarListRunnable(this, cars));
    }

    @Override
    public void onMessageTemplatesUpdated() throws RemoteException {
        activity.mainHandler.post(new MessageTemplatesRunnable(this));
    }

    @Override
    public void onOrderPreviewed(Order order) {
        activity.mainHandler.post(new OrderConfirmHideTask(this, order));
    }

    @Override
    public void onOrderCheckReceived(int orderId, String check) throws RemoteException {
        // QrCodeRunnable takes the check text before the order id, the reverse of this method's
        // parameters.
        activity.mainHandler.post(new QrCodeRunnable(this, check, orderId));
    }

    @Override
    public void onPageRequested(int page) throws RemoteException {
        activity.mainHandler.post(new StatusRunnable(this, page));
    }

    @Override
    public void onFareEstimated(String fare, double fareDiscount, int fareFreeMinutes) {
        activity.mainHandler.post(new PaymentConfirmWithFee(this, fare, fareDiscount, fareFreeMinutes));
    }

    @Override
    public void onOrderTaken(int minutes) throws RemoteException {
        activity.mainHandler.post(new OrderTimerRunnable(this, minutes));
    }

    @Override
    public void onRegionsUpdated() throws RemoteException {
        Log.i("skat", "Новые районы загружены");
        activity.mainHandler.post(new RegionsReloadRunnable(this));
    }

    @Override
    public void onCurrentRateChanged(String rateName, String kmCost, String standCost) throws RemoteException {
        activity.mainHandler.post(new RateLabelRunnable(this, rateName, kmCost, standCost));
    }

    @Override
    public void onStatusTextChanged(String text) {
        activity.mainHandler.post(new StatusTextTask(this, text));
    }

    @Override
    public void onDisconnected() throws RemoteException {
        activity.mainHandler.post(new IdleStateTask(this));
    }

    @Override
    public void onPreorderReceived(Order order) throws RemoteException {
        activity.mainHandler.post(new AcceptPreorder(this, order));
    }

    @Override
    public void onBalanceUpdated(final String balance) throws RemoteException {
        activity.mainHandler.post(new BalanceRunnable(this, balance));
    }

    @Override
    public void onPreorderClosed(int orderId) throws RemoteException {
        Log.d("skat", "Закрываем предварительный заказ");
        activity.mainHandler.post(new ClearPendingOrder(this, orderId));
    }

    @Override
    public void onUnbanned() throws RemoteException {
        activity.mainHandler.post(new UnblockSuccessTask(this));
    }

    @Override
    public void onOrderCompleted(boolean paymentReceived) {
        // OrderCompletedTask shows the payment message when paymentReceived is true, hides the
        // priority indicator and clears the current order.
        activity.mainHandler.post(new OrderCompletedTask(this, paymentReceived));
    }

    @Override
    public void onBanned(int minutes) throws RemoteException {
        activity.mainHandler.post(new BlockedMessageTask(this, minutes));
    }

    @Override
    public void onPhotoReportRequested(String reason) throws RemoteException {
        activity.mainHandler.post(new PhotoReportRequestTask(this, reason));
    }

    @Override
    public void onFreeOrderCountUpdated(final int regionId, final int freeOrders) throws RemoteException {
        activity.mainHandler.post(new FreeOrdersCountUpdateTask(this, regionId, freeOrders));
    }

    @Override
    public void onDriverCountUpdated(int regionId, int drivers) throws RemoteException {
        activity.mainHandler.post(new DriversCountUpdateTask(this, regionId, drivers));
    }

    @Override
    public void onPreorderConfirmRequested(final Order order, boolean accept) throws RemoteException {
        // accept is not forwarded. OrderScreenShowTask receives only the order.
        activity.mainHandler.post(new OrderScreenShowTask(this, order));
    }

    @Override
    public void onBusyUpdated(boolean busy) throws RemoteException {
        activity.mainHandler.post(new BusyFlagTask(this, busy));
    }

    @Override
    public void onTaxometrReset() {
        activity.mainHandler.post(new RouteResetRunnable(this));
    }

    @Override
    public void onExtrasLoaded(List<GlobalExtra> data) throws RemoteException {
        activity.mainHandler.post(new SetExtrasList(this, data));
    }

    @Override
    public void onFreeOrdersLoaded(List<String> orders) throws RemoteException {
        activity.mainHandler.post(new FreeOrderListRestoreTask(this, orders));
    }

    @Override
    public void onPreorderBound(Order order, boolean notify) throws RemoteException {
        activity.mainHandler.post(new PreorderBindTask(this, order, notify));
    }

    @Override
    public void onBonusAccountChanged(BonusAccount account) throws RemoteException {
        // Only logs the new balance on the handler thread; nothing in the activity is updated
        // here.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("skat", "Бонус-аккаунт изменён: " + account.getBalance());
            }
        });
    }

    @Override
    public void onPrepaidTimeUpdated(int prepaidTime) throws RemoteException {
        activity.mainHandler.post(new PrepaidTimeTask(this, prepaidTime));
    }

    @Override
    public void onOrderStatusUpdated(int status) {
        activity.mainHandler.post(new ServiceStatusHandler(this, status));
    }

    @Override
    public void onQueueChanged(int regionId, int freeOrders) throws RemoteException {
        activity.mainHandler.post(new AutoRegCheckBoxResetTask(this, regionId, freeOrders));
    }

    @Override
    public void onCountdownChanged(int seconds) {
        activity.mainHandler.post(new TimerSetRunnable(this, seconds));
    }

    @Override
    public void onFreeOrderReceived(int orderId, int regionId, String text) throws RemoteException {
        // regionId is not forwarded. AddFreeOrderRunnable receives only the order id and the text.
        activity.mainHandler.post(new AddFreeOrderRunnable(this, orderId, text));
    }

    @Override
    public void onReservedOrdersCountUpdated(int count) throws RemoteException {
        Log.d("skat", "Новый заказ в "+count);
        activity.mainHandler.post(new ReservedOrdersCountUpdate(this, count));
    }

    @Override
    public void onOrderTimesUpdated() {
        activity.mainHandler.post(new OrderTimesRunnable(this));
    }

    @Override
    public void onPreorderUpdated(Order order) {
        activity.mainHandler.post(new PreorderUpdateTask(this, order));
    }

    @Override
    public void onReceiptRequested() throws RemoteException {
        // ReceiptWaitTask shows the progress dialog and starts its 20-second timeout on the thread
        // that runs it.
        activity.mainHandler.post(new ReceiptWaitTask(this));
    }

    @Override
    public void onOrderCountsUpdated(int proposed, int queued, String firstAddress) throws RemoteException {
        activity.mainHandler.post(new QueuedCountsUpdate(this, proposed, queued, firstAddress));
    }

    @Override
    public void onInfoMessage(String text) throws RemoteException {
        activity.mainHandler.post(new ShowMessage(this, text));
    }

    @Override
    public void onProfileUpdated(String profileName, boolean multiple) throws RemoteException {
        // This uses runOnUiThread like onCarsLoaded, with the same ordering difference from the
        // tasks posted to mainHandler.
        activity.runOnUiThread(new ProfileSelectButtonTask(this, multiple, profileName));
    }

    @Override
    public void onAdvertDialogShow() throws RemoteException {
        activity.mainHandler.post(new AdvertDialogTask(this));
    }

    @Override
    public void onOrderActivated(final Order order) throws RemoteException {
        // OrderSetTask makes this order current and updates the order controller and busy flag
        // from it.
        activity.mainHandler.post(new OrderSetTask(this, order));
    }

    @Override
    public void onProfileOffered(String profileName, int profileId) {
        activity.mainHandler.post(new ProfileProposalDialogTask(this, profileName, profileId));
    }

    @Override
    public void onOrderChanged(Order order, boolean active) {
        activity.mainHandler.post(new OrderUpdate(this, order, active));
    }

    @Override
    public void onOrderAccepted(final Order order) throws RemoteException {
        // Both log lines run on the calling thread; the first reads order.getId() and
        // order.getSource() before the task is queued, so a null order or source throws here and
        // nothing is posted.
        Log.d("skat", "Принят предварительный заказ в активити: " + order.getId() + " " + order.getSource().toString());
        activity.mainHandler.post(new OrderReceivedRunnable(this, order));
        Log.d("skat", "Обработчик с предварительным отправлен");
    }

    @Override
    public void onAdsCountUpdated(int count) {
        activity.mainHandler.post(new AnnouncementCountUpdate(this, count));
    }

    @Override
    public void onToastMessage(String message, boolean isLong) throws RemoteException {
        // ToastTask takes isLong before the message, the reverse of this method's parameters.
        activity.mainHandler.post(new ToastTask(this, isLong, message));
    }

    @Override
    public void onUnregistered() throws RemoteException {
        activity.mainHandler.post(new ClearMarksRunnable(this));
    }

    @Override
    public void onTaxometrUpdated(boolean running, float distance, long price, int standTime, int stopCount, String discount,
            float speed, int tripTime, int totalTime, boolean paused, String rateName, String kmCost, String standCost)
            throws RemoteException {
        // tripTime is not forwarded, and the parameter order differs from this method's: paused
        // follows running, standTime and totalTime come before distance, and speed sits between
        // stopCount and price. Several neighbours share a type, so a swap here would still
        // compile.
        activity.mainHandler.post(new TaxometrUpdateTask(this, running, paused, standTime, totalTime, distance, stopCount,
                speed, price, discount, rateName, kmCost, standCost));
    }

    @Override
    public void onRegionsLoaded(List<RegionPolygon> list) throws RemoteException {
        // Runs on the calling thread without posting; clearing first makes activity.regions hold
        // exactly the new list rather than a merge with the old one.
        activity.regions.clear();
        activity.regions.addAll(list);
    }

    @Override
    public void onRegionMarked(int regionId) throws RemoteException {
        activity.mainHandler.post(new SelectItemRunnable(this, regionId));
    }

    @Override
    public void onWaitingStopped() throws RemoteException {
        activity.mainHandler.post(new StopWaiting(this));
    }

    @Override
    public void onRegionInfoUpdated(int regionId, int drivers, int freeOrders) throws RemoteException {
        activity.mainHandler.post(new RegionCountsRunnable(this, regionId, drivers, freeOrders));
    }

    @Override
    public void onMyPreorderAdded(Order order) throws RemoteException {
        activity.mainHandler.post(new OrderConfirmSaveTask(this, order));
    }

    @Override
    public void onServiceMessage(String message) throws RemoteException {
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {}
        });
    }

    @Override
    public void onOrderOnTheRun(final Order order, final boolean delayed) throws RemoteException {
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike most callbacks this one calls the view from an inline task on the handler
                // thread instead of a named task class, using the captured order and delayed flag.
                activity.followingOrderView.showDefault(order, delayed);
            }
        });
    }

    @Override
    public void onCommand(String command) throws RemoteException {}

    @Override
    public void onStatusCode(int code) throws RemoteException {}

    /**
     * Timer task that on each tick posts a CountdownRunnable to the button's own queue, so the
     * button is touched on its UI thread and not on the Timer's background thread.
     */
    class CountdownTask extends TimerTask {
        /**
         * Starts at 60; run() never changes it, and CountdownRunnable receives this task.
         */
        Integer seconds = 60;
        final Button button;
        /**
         * Gives code holding the task access to the enclosing callback.
         */
        final ServiceCallback callback = ServiceCallback.this;

        public CountdownTask(Button button) {
            this.button = button;
        }

        @Override
        public void run() {
                button.post(new CountdownRunnable(this));
        }
    }

}
