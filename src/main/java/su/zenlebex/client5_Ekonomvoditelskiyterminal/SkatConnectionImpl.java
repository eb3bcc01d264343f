/*
 * Keeps one socket connection to the dispatch server and speaks the line protocol described below.
 * doConnect closes any earlier socket, opens a new one, starts a daemon reader thread tied to that
 * socket, and sends the login or resume line. Lines are written by a single-thread executor, so
 * they go out in the order they were queued. The reader hands RES lines to pending request
 * callbacks by id, and every other line to the CommandListener. The socket field is the shared
 * state: drop clears it, and a reader holding an older socket sees that it is no longer current
 * and stays silent. Whenever a connection is dropped, pending requests fail with NOT_CONNECTED.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Соединение с сервером диспетчерской (SkatConnection).
 *
 * Подключение: TCP к настройкам "mainServer":"mainPort" (по умолчанию 1050), а при "useSsl" -
 * TLS к "sslPort" (их ставит ERR needssl).
 *
 * Протокол: строки UTF-8, каждая заканчивается "\n", поля разделены ";" (";" внутри поля
 * передается как \u003B).
 * - Вход: "$LOGIN;логин;пароль", а при сохраненном "sid" - "$RESUME;sid". Сервер отвечает
 *   "SID;id", "ERR;notlogin" или "ERR;sessionerror" (тогда resetSession() шлет "$LOGIN" заново).
 * - Команды клиента: "$ИМЯ;поле;..." как есть. До SID (onSessionStarted) они не отправляются.
 * - Команды сервера: "ИМЯ;параметр;..." разбираются в SkatCommand и отдаются CommandListener.
 * - Запрос с ответом: "$REQ;номер;TAG;значение", ответ сервера "RES;номер;ошибка;строка;...",
 *   пустая ошибка - успех (в ServerCallback приходит error == null).
 *
 * Обрыв связи сообщается ConnectionCallback: onDisconnected (сервер закрыл соединение) или
 * onConnectionFailed (ошибка чтения/записи). Закрытие через disconnect() ничего не сообщает.
 */
public class SkatConnectionImpl implements SkatConnection {

    /** Ошибка, с которой завершаются запросы без соединения или оборванные вместе с ним. */
    public static final String NOT_CONNECTED = "NotConnected";

    /**
     * Milliseconds (15 s), used only for the TCP connect. No read timeout is set here.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    private final SharedPreferences preferences;
    // Запись идет в своем потоке: Android не дает писать в сеть из главного.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Callbacks keyed by request id. This map and requestTags are always changed together while
     * holding the requests lock.
     */
    private final Map<String, ServerCallback> requests = new HashMap<>();
    private final Map<String, String> requestTags = new HashMap<>();
    /**
     * Incremented under the requests lock. Ids start at 1 for each instance and are not reset on
     * reconnect.
     */
    private int lastRequestId = 0;

    /**
     * Written only while holding this, but read without a lock by the reader loop and by isSecure,
     * hence volatile.
     */
    private volatile Socket socket;
    private Writer out;
    /**
     * Set by onSessionStarted and cleared by drop and resetSession. It gates send and request, not
     * write.
     */
    private volatile boolean sessionStarted = false;
    private volatile CommandListener commandListener;
    private volatile ConnectionCallback connectionCallback;

    public SkatConnectionImpl(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean doConnect() throws SkatException {
        // Without server or login the old connection is left untouched and false is returned.
        if (!hasConnectionSettings()) {
            return false;
        }
        // Прежнее соединение (смена настроек, KICK) закрывается молча
        disconnect();
        boolean ssl = preferences.getBoolean("useSsl", false);
        Server server = Server.fromPreferences(preferences);
        // With SSL the "sslPort" preference is used, falling back to the main port when it is
        // absent.
        int port = ssl ? preferences.getInt("sslPort", server.getPort()) : server.getPort();
        Socket s = null;
        try {
            // The SSL socket is created unconnected so the connect timeout applies; the handshake
            // is then started explicitly.
            s = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            s.connect(new InetSocketAddress(server.getHost(), port), CONNECT_TIMEOUT);
            if (ssl) {
                ((SSLSocket) s).startHandshake();
            }
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            // socket and out are published together under the lock, so write always takes a
            // matching pair.
            synchronized (this) {
                socket = s;
                out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            }
            // The reader thread is given its own socket. It stops once the socket field no longer
            // holds that socket.
            final Socket current = s;
            Thread reader = new Thread("skat-reader") {
                @Override
                public void run() {
                    read(current, in);
                }
            };
            // Daemon, so this thread does not keep the process's JVM alive.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            // Closes a socket that was created or connected before the failure. The socket field
            // is still null here, from the earlier disconnect.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            throw new SkatException("Не удалось подключиться к серверу", e);
        }
        String sid = preferences.getString("sid", "");
        // Goes through write rather than send, because sessionStarted is false until the server
        // answers SID. With a stored sid this is "$RESUME;sid", otherwise the login line.
        write(StringUtils.isEmpty(sid) ? loginLine() : "$RESUME;" + sid);
        // Reports that the socket is open, before the server has answered the login.
        if (connectionCallback != null) {
            connectionCallback.onConnected();
        }
        return true;
    }

    @Override
    public void disconnect() {
        // Passing null closes whatever socket is current. Its reader then finds its socket
        // replaced, so nothing is reported.
        drop(null);
    }

    @Override
    public void reconnect() throws SkatException {
        if (!doConnect()) {
            throw new SkatException("Недостаточно данных для подключения");
        }
    }

    @Override
    public void send(String command) {
        // Before SID, commands are logged and dropped, not queued.
        if (!sessionStarted) {
            Log.d("skat", "Нет сессии, не отправлено: " + command);
            return;
        }
        write(command);
    }

    @Override
    public void send(String tag, JSONObject data, ServerCallback callback) {
        // A null JSON object is sent as an empty value.
        request(tag, data == null ? "" : data.toString(), callback);
    }

    @Override
    public void sendValue(String tag, int value, ServerCallback callback) {
        request(tag, String.valueOf(value), callback);
    }

    @Override
    public void sendFields(String name, String[] fields) {
        StringBuilder line = new StringBuilder("$").append(name);
        for (String field : fields) {
            line.append(';').append(escape(field));
        }
        send(line.toString());
    }

    @Override
    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    @Override
    public void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    @Override
    public void onSessionStarted() {
        sessionStarted = true;
    }

    @Override
    public boolean isSecure() {
        // True only while the current socket is an SSLSocket. After drop it is false, because
        // socket is null.
        return socket instanceof SSLSocket;
    }

    @Override
    public void resetSession() {
        // The login line is written even though sessionStarted is now false. Pending requests stay
        // in the maps.
        sessionStarted = false;
        write(loginLine());
    }

    @Override
    public boolean hasConnectionSettings() {
        // Both the server and the login must be non-empty. The password is not checked here.
        return !StringUtils.isEmpty(preferences.getString("mainServer", ""))
                && !StringUtils.isEmpty(preferences.getString("login", ""));
    }

    private String loginLine() {
        return "$LOGIN;" + escape(preferences.getString("login", "")) + ";"
                + escape(CredentialsHelper.readStoredPassword(preferences));
    }

    private static String escape(String field) {
        return field == null ? "" : field.replace(";", "\\u003B");
    }

    private void request(String tag, String value, ServerCallback callback) {
        // Without a session, the callback is answered at once on the caller's thread with
        // NOT_CONNECTED and an empty list.
        if (!sessionStarted) {
            callback.onResult(tag, NOT_CONNECTED, Collections.<String>emptyList());
            return;
        }
        String id;
        synchronized (requests) {
            // The id is registered before the line is written, so an early RES still finds its
            // callback.
            id = String.valueOf(++lastRequestId);
            requests.put(id, callback);
            requestTags.put(id, tag);
        }
        // The value is escaped, the tag is not.
        write("$REQ;" + id + ";" + tag + ";" + escape(value));
    }

    /**
     * Закрывает сокет, если он текущий (expected == null - любой), и завершает ждущие запросы.
     */
    private boolean drop(Socket expected) {
        // The check and the close happen under one lock, so of disconnect and a dying reader only
        // one clears a given socket. Returning false tells read that a newer connection replaced
        // its socket.
        synchronized (this) {
            if (expected != null && socket != expected) {
                return false;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            out = null;
            sessionStarted = false;
        }
        // Runs after the lock is released, so callbacks are not invoked while holding this.
        failRequests();
        return true;
    }

    private void failRequests() {
        Map<String, ServerCallback> failed;
        Map<String, String> tags;
        synchronized (requests) {
            // The maps are copied and cleared under the lock, and the callbacks run after it is
            // released, each with its original tag.
            failed = new HashMap<>(requests);
            tags = new HashMap<>(requestTags);
            requests.clear();
            requestTags.clear();
        }
        for (Map.Entry<String, ServerCallback> entry : failed.entrySet()) {
            entry.getValue().onResult(tags.get(entry.getKey()), NOT_CONNECTED, Collections.<String>emptyList());
        }
    }

    /** Ставит строку в очередь записи текущего соединения. */
    private void write(final String line) {
        final Socket s;
        final Writer w;
        synchronized (this) {
            // The queued task writes to this snapshot, even if a reconnect replaces the socket
            // before the task runs.
            s = socket;
            w = out;
        }
        if (s == null) {
            Log.d("skat", "Нет соединения, не отправлено: " + line);
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    w.write(line + "\n");
                    w.flush();
                } catch (IOException e) {
                    Log.e("skat", "Ошибка записи", e);
                    // поток чтения увидит закрытый сокет и сообщит об обрыве
                    try {
                        // Closing the socket makes the reader's readLine fail, so the loss is
                        // reported once, through read.
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    private void read(Socket s, BufferedReader in) {
        Exception error = null;
        try {
            String line;
            // Stops at end of stream or once the socket field no longer holds s. A line read just
            // after the socket was replaced is discarded. Empty lines are skipped.
            while ((line = in.readLine()) != null && socket == s) {
                if (line.length() > 0) {
                    onLine(line);
                }
            }
        } catch (IOException e) {
            error = e;
        }
        // закрыто намеренно (disconnect, новое подключение): сообщать не о чем
        if (!drop(s)) {
            return;
        }
        Log.d("skat", "Соединение потеряно", error);
        ConnectionCallback callback = connectionCallback;
        if (callback != null) {
            // A null error means readLine returned null, that is, the server closed the stream.
            if (error == null) {
                callback.onDisconnected();
            } else {
                callback.onConnectionFailed(error);
            }
        }
    }

    private void onLine(String line) {
        SkatCommand command = SkatCommand.parse(line);
        // RES parameters are the id, the error, then the result lines. Parameters 7, "", a, b call
        // the callback for id 7 with error null and lines [a, b]. An unknown id is ignored.
        if (command.is("RES")) {
            List<String> params = command.getParams();
            if (params.isEmpty()) {
                return;
            }
            ServerCallback callback;
            String tag;
            synchronized (requests) {
                callback = requests.remove(params.get(0));
                tag = requestTags.remove(params.get(0));
            }
            if (callback != null) {
                // An empty or missing error field becomes null, meaning success.
                String error = params.size() > 1 && params.get(1).length() > 0 ? params.get(1) : null;
                // A copy of the sublist, so the callback gets its own list.
                List<String> lines = params.size() > 2 ? new ArrayList<>(params.subList(2, params.size()))
                        : new ArrayList<String>();
                callback.onResult(tag, error, lines);
            }
            return;
        }
        // Other commands are dropped when no listener is set.
        CommandListener listener = commandListener;
        if (listener != null) {
            try {
                listener.onCommand(command);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
