package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Ошибка подключения к серверу диспетчерской (doConnect, reconnect). Причина, если есть,
 * доступна через getCause().
 */
public class SkatException extends Exception {

    public SkatException(String message) {
        super(message);
    }

    public SkatException(String message, Throwable cause) {
        super(message, cause);
    }
}
