/*
 * Declares the events the service sends to the screen, grouped as connection and profile, account
 * and settings, current order, reserved orders, regions and free orders, messages, and bans and
 * shift billing. Each method is declared to throw RemoteException, as IInterface callbacks do, so
 * code that walks a list of listeners has to catch it for each listener and keep going.
 * MainActivity registers its ServiceCallback through registerCallback when the service binds and
 * unregisters it in onDestroy.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

/**
 * События сервиса для экрана (список SkatService.listeners). Экран и сервис живут в одном
 * процессе, поэтому объект обратного вызова передаётся через связку как есть.
 */
public interface ClientCallback extends IInterface {

    // Соединение и профиль
    void onConnectionLost() throws RemoteException;

    void onConnecting() throws RemoteException;

    void onConnectionStateChanged(int state) throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onUnregistered() throws RemoteException;

    void onProfileChanged(String profileName, boolean multiple) throws RemoteException;

    /**
     * profileId is a boxed Integer, so it can be null and must be checked before it is unboxed.
     */
    void onProfileProposed(String profileName, Integer profileId) throws RemoteException;

    void onProfileChangeError(String message, boolean isLong) throws RemoteException;

    // Счёт и настройки
    void onBalanceChanged(String balance) throws RemoteException;

    void onBonusAccountChanged(BonusAccount account) throws RemoteException;

    void onPrepaidTimeChanged(int prepaidTime) throws RemoteException;

    void onExtrasChanged(List<GlobalExtra> extras) throws RemoteException;

    void onPolygonsChanged(List<RegionPolygon> polygons) throws RemoteException;

    void onBusyStateChanged(boolean busy) throws RemoteException;

    void onRegionsChanged() throws RemoteException;

    void onMessageTemplatesChanged() throws RemoteException;

    void onOrderTimesChanged() throws RemoteException;

    void onRatesChanged() throws RemoteException;

    void onSettingsChanged() throws RemoteException;

    void onAdsCountChanged(int count) throws RemoteException;

    // Текущий заказ
    void onCurrentOrderSet(Order order) throws RemoteException;

    void onCurrentOrderReset(Order order) throws RemoteException;

    void onOrderChanged(Order order) throws RemoteException;

    void onOrderDetails(Order order) throws RemoteException;

    void onArrivalTimeChanged(int minutes) throws RemoteException;

    void onOrderStatusChanged(int status) throws RemoteException;

    /**
     * minutes is boxed and may be null, while MainActivity.startOrderTimer takes a primitive int,
     * so the value has to be checked before it is passed on.
     */
    void onOrderConfirmed(Integer minutes) throws RemoteException;

    void onOrderRejected(String message) throws RemoteException;

    /**
     * Unlike onOrderCancelled, this id is a primitive int and can never be null.
     */
    void onOrderCleared(int orderId) throws RemoteException;

    void onActiveOrderCompleted(boolean paymentReceived) throws RemoteException;

    /**
     * reason is boxed, so a receiver must allow for null before it compares or unboxes it.
     */
    void onOrderRemoved(Integer reason) throws RemoteException;

    void onOrderCancelled(Integer orderId) throws RemoteException;

    void onDriverOrderRegistered(Order order) throws RemoteException;

    /**
     * Has the same shape as MainActivity.askPrintInvoice, which draws the check string as a QR
     * code. Here orderId is an Integer, but there it is an int, so it must be non-null before that
     * call.
     */
    void onOrderCheck(Integer orderId, String check) throws RemoteException;

    /**
     * One call carries the whole taxometer snapshot, so a receiver can redraw the page from this
     * call alone without keeping earlier values. amount is a long, while distance and speed are
     * floats.
     */
    void onTaxometerState(boolean isRunning, float distance, long amount, int standTime, int stopCount,
            String discount, float speed, int tripTime, int totalTime, boolean paused,
            String rateName, String kmCost, String standCost) throws RemoteException;

    /**
     * waitSeconds is counted in seconds, while the arrival-time and free-timeout events carry
     * minutes.
     */
    void onTaxometrResult(Order order, TaxometrResult result, int waitSeconds) throws RemoteException;

    void onOrderOnTheRun(Order order, boolean delayed) throws RemoteException;

    void onFreeTimeoutChanged(int minutes) throws RemoteException;

    // Предварительные заказы
    void onReservedOrder(Order order) throws RemoteException;

    void onReservedOrderOffer(Order order, boolean notify) throws RemoteException;

    void onReservedOrderReceived(Order order) throws RemoteException;

    void onReservedOrderUpdated(Order order, boolean updated) throws RemoteException;

    void onReservedOrderConfirmRequest(Order order) throws RemoteException;

    void onReservedOrderCount(int reservedCount) throws RemoteException;

    void onOrderCountsChanged(int proposed, int queued, String firstAddress) throws RemoteException;

    // Районы, очередь, свободные заказы
    void onRegionInfo(int regionId, int drivers, int freeOrders) throws RemoteException;

    /**
     * On the screen, RegionAdapter.setPosition shows only positions above 0 and clears the label
     * for 0 or less.
     */
    void onQueuePosition(int regionId, int position) throws RemoteException;

    /**
     * RegionAdapter ignores a regionId that it did not load from the regions file, so counts for
     * unknown regions are dropped on the screen.
     */
    void onDriverCountChanged(int regionId, int drivers) throws RemoteException;

    void onFreeOrderCountChanged(int regionId, int freeOrders) throws RemoteException;

    /**
     * The same id and label pair is what AddFreeOrderRunnable takes. It skips an id that is
     * already listed and records the row position of a new one in addedFreeOrderIds.
     */
    void onFreeOrder(int orderId, int regionId, String text) throws RemoteException;

    void onFreeOrders(List<String> orders) throws RemoteException;

    void onOrderUnavailable(int orderId) throws RemoteException;

    void onCars(List<String> cars) throws RemoteException;

    // Сообщения и предупреждения
    void onSms(String from, String text, boolean show) throws RemoteException;

    void onNotice(String text) throws RemoteException;

    void onServerMessage(String text) throws RemoteException;

    void onMessage(String message, String title, String header) throws RemoteException;

    void onWarning(String text, boolean isLong) throws RemoteException;

    void onError(String text) throws RemoteException;

    void onRequestFailed() throws RemoteException;

    /**
     * MainActivity.requestPhotoReport shows reason only when it is non-empty, and it opens the
     * photo screen in either case.
     */
    void onPhotoReportRequired(String reason) throws RemoteException;

    // Блокировка и оплата смены
    void onBan(int minutes) throws RemoteException;

    void onUnban() throws RemoteException;

    /**
     * amount is a boxed Double, but MainActivity's session dialogs take a primitive double, so a
     * null amount must be handled before it reaches them.
     */
    void onBillingInfo(String message, Double amount) throws RemoteException;

    void onPrepaidBillingInfo(String message, Double amount, int duration) throws RemoteException;

    void onPostpaidBillingInfo(String message, Double amount, String billingTime) throws RemoteException;
}
