package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * События соединения с сервером. Вызываются в потоках соединения, не в главном.
 */
public interface ConnectionCallback {
    /** Соединение установлено, вход отправлен. */
    void onConnected();

    /** Установленное соединение оборвалось с ошибкой. */
    void onConnectionFailed(Exception e);

    /** Сервер закрыл соединение. */
    void onDisconnected();
}
