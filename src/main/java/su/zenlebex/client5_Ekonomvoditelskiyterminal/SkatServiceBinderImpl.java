/*
 * Implements the binder that screens receive, turning each call into work on the SkatService it
 * wraps. Order actions lock service.orderState, check hasActiveOrder or the current order, change
 * the local order and send the matching server command. Because they hold that lock, two button
 * presses act on one consistent current order. Loops over getActiveListeners end with
 * finishBroadcasts in a finally block. A trip started with startTaxometer has no server id; if it
 * is still without one when closeOrder runs, it is given a non-positive id and saved locally.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.SharedPreferences;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatuses;

/**
 * Связка сервиса (SkatService.binder): каждый вызов выполняется методами самого сервиса.
 */
class SkatServiceBinderImpl extends SkatServiceApi.SkatServiceBinder {

    private final SkatService service;

    SkatServiceBinderImpl(SkatService service) {
        this.service = service;
    }

    @Override
    public List<String> getCredentials() throws RemoteException {
        SharedPreferences p = service.getPreferences();
        List<String> credentials = new ArrayList<String>();
        // Index 0 is the login, index 1 the password. With asklogin set, both are empty until
        // setCredentials has been called in this run of the service.
        boolean known = service.credentialsSet || !p.getBoolean("asklogin", false);
        credentials.add(known ? p.getString("login", "") : "");
        credentials.add(known ? CredentialsHelper.readStoredPassword(p) : "");
        return credentials;
    }

    @Override
    public void setCredentials(String login, String password) throws RemoteException {
        service.setCredentials(login, password);
    }

    @Override
    public Server getMainServer() throws RemoteException {
        return Server.fromPreferences(service.getPreferences());
    }

    @Override
    public void sendCommand(String command) throws RemoteException {
        service.sendCommand(command);
    }

    @Override
    public List getRates() throws RemoteException {
        return service.taxometer.getRates();
    }

    @Override
    public void registerCommandListener(CommandCallback listener) throws RemoteException {
        service.commandCallbacks.register(listener);
    }

    @Override
    public void unregisterCommandListener(CommandCallback listener) throws RemoteException {
        service.commandCallbacks.unregister(listener);
    }

    @Override
    public void registerCallback(ClientCallback callback) throws RemoteException {
        service.listeners.register(callback);
    }

    @Override
    public void unregisterCallback(ClientCallback callback) throws RemoteException {
        service.listeners.unregister(callback);
    }

    @Override
    public void addChatListener(ChatCallback listener) throws RemoteException {
        service.chatCallbacks.register(listener);
    }

    @Override
    public void removeChatListener(ChatCallback listener) throws RemoteException {
        service.chatCallbacks.unregister(listener);
    }

    @Override
    public void sendChatMessage(Integer orderId, ChatMessage message, boolean replicate) throws RemoteException {
        service.chatManager.send(orderId, message, replicate);
    }

    @Override
    public void acknowledgeSessionPrompt() throws RemoteException {
        // The session prompt acknowledgement simply clears the stored billing info.
        service.clearBillingInfo();
    }

    @Override
    public void bindPreorder(int orderId) throws RemoteException {
        service.loadPreliminaryOrder(orderId);
    }

    /**
     * Экран (заново) подключился: сервис сообщает ему состояние связи, баланс и счётчики заказов.
     */
    @Override
    public void refreshStatus() throws RemoteException {
        try {
            // Each active screen first gets the connection state and balance, then the current
            // order if there is one.
            for (ClientCallback c : service.getActiveListeners()) {
                c.onConnectionStateChanged(service.connectionState);
                c.onBalanceChanged(service.balance);
                // экран, открытый службой для нового заказа, подключается уже после его рассылки:
                // предложение ждёт ответа, принятый заказ открывается как при смене его состояния,
                // предварительный остаётся в списках
                Order order = service.orderState.current;
                // Without a current order, or with a reserved one, the loop moves on to the next
                // listener.
                if (order == null || order.isReserved()) continue;
                // An order not yet accepted is offered again through onCurrentOrderSet; an
                // accepted one is sent through onOrderChanged.
                if (!service.orderState.accepted) {
                    c.onCurrentOrderSet(order);
                } else {
                    c.onOrderChanged(order);
                }
            }
        } finally {
            // In finally, so the broadcast is finished even when a callback throws
            // RemoteException.
            service.finishBroadcasts();
        }
        // Runs after the broadcast is finished and outside the finally block.
        service.notifyOrderCounts();
    }

    @Override
    public void selectProfile(int profileId) throws RemoteException {
        service.setProfile(profileId);
    }

    @Override
    public void setEnabled(boolean enabled) throws RemoteException {
        if (enabled) {
            service.connect();
        } else {
            service.disconnect();
        }
    }

    @Override
    public void rejectFollowingOrder() throws RemoteException {
        service.runOrderOffers.reject();
    }

    @Override
    public void acceptFollowingOrder(Integer orderId, Integer wait) throws RemoteException {
        service.runOrderOffers.accept(orderId, wait);
    }

    @Override
    public void acceptOrder(int minutes) throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            // accepted is set before sending, so a later refreshStatus treats the order as
            // accepted. Current order 42 with 5 minutes sends "$CFRM;42;5"; Locale.ENGLISH keeps
            // the digits of %d ASCII.
            service.orderState.accepted = true;
            service.sendCommand(String.format(Locale.ENGLISH, "$CFRM;%s;%d", service.orderState.current.getId(), minutes));
        }
    }

    @Override
    public void rejectOrder() throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            Integer id = service.orderState.current.getId();
            // The id is read before removeOrder takes the order away.
            service.sendCommand(String.format("$RJCT;%s;MANUAL", id));
            service.removeOrder(id, false, 0);
        }
    }

    @Override
    public void arrive() throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            // The new status is set and saved before the command is sent.
            service.setOrderStatus(OrderStatuses.ON_PLACE);
            service.orderState.save();
            service.sendCommand("$ONPLACE;" + service.orderState.current.getId());
        }
    }

    @Override
    public void startOrder() throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            // Kept in a local variable for the taxometer and the notification that follow.
            Order order = service.orderState.current;
            service.setOrderStatus(OrderStatuses.IN_PROGRESS);
            service.orderState.save();
            service.sendCommand("$ORDST;" + order.getId() + ";4");
            // Счёт ожидания (режим "клиент не выходит") продолжается в поездке
            service.taxometer.start(order, false);
            service.notifyOrderChanged(order);
        }
    }

    @Override
    public void enterWaitingMode() throws RemoteException {
        service.enterWaitingMode();
    }

    @Override
    public void pauseTaxometer() throws RemoteException {
        service.taxometer.pause();
    }

    @Override
    public void stopTaxometer() throws RemoteException {
        service.taxometer.stop();
    }

    /**
     * Заказ службы закрывается на сервере (ответ CMPLTOK снимает его); поездка без номера от
     * сервера закрывается на месте и хранится в базе с итогом счетчика, пока сервер не примет её
     * ($DORDS после SID, ответ DORDSOK).
     */
    @Override
    public void closeOrder() throws RemoteException {
        synchronized (service.orderState) {
            Order order = service.orderState.current;
            // An order with a server id only sends $CMPLT and stays current until the server
            // answers. Id 42 and cost 350.50 give "$CMPLT;42;350.50"; toPlainString keeps the cost
            // out of exponent form such as 3.505E+2.
            if (order != null && order.getId() != null) {
                service.sendCommand(String.format(Locale.ENGLISH, "$CMPLT;%s;%s", order.getId(),
                        service.taxometer.getCost().toPlainString()));
                return;
            }
            if (order != null && order.isDriverOrder()) {
                // Gives a non-positive id from the current time in seconds; at 1000 s, for
                // example, the id is -1000. The modulo keeps the value below Integer.MAX_VALUE, so
                // the cast and the negation fit in an int.
                order.setId((int) -(System.currentTimeMillis() / 1000 % Integer.MAX_VALUE));
                order.setStatus(OrderStatuses.COMPLETED);
                try {
                    // Stores the fare as a double, the distance truncated to an int, and
                    // standingTime as wait time plus idle time.
                    order.data.put("fare", service.taxometer.getCost().doubleValue())
                            .put("distance", (int) service.taxometer.getDistance())
                            .put("standingTime", service.taxometer.getWaitTime() + service.taxometer.getIdleTime());
                } catch (JSONException e) {
                    // JSONObject.put throws for a NaN or infinite double; this wraps it as
                    // unchecked.
                    throw new RuntimeException(e);
                }
                service.database.orders.save(order.data);
            }
            // Reached for a driver order, an order with neither a server id nor the driver flag,
            // and no order at all. In each case the taxometer is reset and the current order
            // cleared.
            service.taxometer.reset();
            service.setCurrentOrder(null);
        }
    }

    @Override
    public void acceptPayment() throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            service.sendCommand("$ORDST;" + service.orderState.current.getId() + ";100");
        }
    }

    @Override
    public void setRate(int rateId) throws RemoteException {
        service.changeRate(rateId);
    }

    /**
     * Заказ самого водителя: сервер регистрирует его по $DORD (ответ DORD даёт номер), без связи
     * это сделает SID.
     */
    @Override
    public void startTaxometer(int rateId) throws RemoteException {
        synchronized (service.orderState) {
            // A taxometer trip can only start when there is no active order.
            if (service.hasActiveOrder()) return;
            Order order;
            try {
                // The new order's data holds only driverOrder = true; it has no server id yet.
                order = new Order(new JSONObject().put("driverOrder", true));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The order is made current before its status, rate and taxometer are set.
            service.orderState.update(order);
            service.setOrderStatus(OrderStatuses.IN_PROGRESS);
            service.applyRate(service.taxometer.findRate(rateId));
            service.taxometer.start(order, false, true);
            // Rate id 3 sends $DORD;{"attributes":{"tariff":{"id":3}}}. %s prints a null rate id
            // as null.
            service.sendCommand("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                    service.taxometer.getRateId()));
        }
    }

    @Override
    public void checkRegionEntry(boolean force) throws RemoteException {
        service.checkRegionEntry(force);
    }

    @Override
    public List<Profile> getProfiles() throws RemoteException {
        return service.getSortedProfiles();
    }
}
