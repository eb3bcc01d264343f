package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.Binder;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;

/**
 * Связка с сервисом Скат, которую получают активити при подключении (SkatService.onBind).
 */
public interface SkatServiceApi {

    /**
     * Логин [0] и пароль [1] водителя; с настройкой asklogin - пустые, пока водитель не ввёл их в
     * этом запуске.
     */
    List<String> getCredentials() throws RemoteException;

    /**
     * asklogin: логин и пароль, введённые водителем; служба подключается с ними.
     */
    void setCredentials(String login, String password) throws RemoteException;

    Server getMainServer() throws RemoteException;

    /**
     * Отправить серверу команду вида "$ИМЯ;поле;...".
     */
    void sendCommand(String command) throws RemoteException;

    List getRates() throws RemoteException;

    void registerCommandListener(CommandCallback listener) throws RemoteException;

    void unregisterCommandListener(CommandCallback listener) throws RemoteException;

    void registerCallback(ClientCallback callback) throws RemoteException;

    void unregisterCallback(ClientCallback callback) throws RemoteException;

    void addChatListener(ChatCallback listener) throws RemoteException;

    void removeChatListener(ChatCallback listener) throws RemoteException;

    void sendChatMessage(Integer orderId, ChatMessage message, boolean replicate) throws RemoteException;

    /**
     * Экран показал запрос на оплату смены.
     */
    void acknowledgeSessionPrompt() throws RemoteException;

    /**
     * Сделать предварительный заказ текущим.
     */
    void bindPreorder(int orderId) throws RemoteException;

    void refreshStatus() throws RemoteException;

    void selectProfile(int profileId) throws RemoteException;

    /**
     * Включить или выключить связь с сервером.
     */
    void setEnabled(boolean enabled) throws RemoteException;

    /**
     * Отклонить заказ вдогонку.
     */
    void rejectFollowingOrder() throws RemoteException;

    /**
     * Взять заказ вдогонку со временем подачи в минутах (или без него).
     */
    void acceptFollowingOrder(Integer orderId, Integer wait) throws RemoteException;

    // Кнопки главного экрана: текущий заказ и таксометр

    /**
     * Принять предложенный заказ со временем подачи в минутах.
     */
    void acceptOrder(int minutes) throws RemoteException;

    void rejectOrder() throws RemoteException;

    /**
     * Водитель на месте подачи.
     */
    void arrive() throws RemoteException;

    /**
     * Клиент сел: начало поездки.
     */
    void startOrder() throws RemoteException;

    /**
     * Клиент не выходит: платное ожидание.
     */
    void enterWaitingMode() throws RemoteException;

    void pauseTaxometer() throws RemoteException;

    /**
     * Остановить таксометр: итог поездки приходит экрану.
     */
    void stopTaxometer() throws RemoteException;

    /**
     * Закрыть заказ после поездки.
     */
    void closeOrder() throws RemoteException;

    /**
     * Наличные получены.
     */
    void acceptPayment() throws RemoteException;

    /**
     * Сменить тариф текущего заказа.
     */
    void setRate(int rateId) throws RemoteException;

    /**
     * Поездка по таксометру без заказа службы.
     */
    void startTaxometer(int rateId) throws RemoteException;

    /**
     * Автоматическая регистрация в районе по координатам.
     */
    void checkRegionEntry(boolean force) throws RemoteException;

    List<Profile> getProfiles() throws RemoteException;

    /**
     * Связка в том же процессе, что и сервис.
     */
    abstract class SkatServiceBinder extends Binder implements SkatServiceApi {
    }
}
