package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;

/**
 * Соединение с сервером диспетчерской: команды уходят строками "$ИМЯ;поле;...", приходящие
 * разбираются в SkatCommand и отдаются CommandListener.
 */
public interface SkatConnection {

    /** Подключается и входит (логин/пароль или sid). false - нет настроек подключения. */
    boolean doConnect() throws SkatException;

    void disconnect();

    void reconnect() throws SkatException;

    void send(String command);

    /** Запрос, ответ на который приходит в callback. */
    void send(String tag, JSONObject data, ServerCallback callback);

    void sendValue(String tag, int value, ServerCallback callback);

    void sendFields(String name, String[] fields);

    void setCommandListener(CommandListener listener);

    void setConnectionCallback(ConnectionCallback callback);

    /** Сервер ответил SID: сессия начата. */
    void onSessionStarted();

    boolean isSecure();

    /** Сессия отвергнута (ERR sessionerror): входит заново по логину и паролю. */
    void resetSession();

    boolean hasConnectionSettings();
}
