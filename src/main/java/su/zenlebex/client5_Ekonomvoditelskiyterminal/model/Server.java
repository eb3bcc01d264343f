/*
 * Holds the dispatch server's name, host and port, built either from shared preferences or from a
 * Parcel. writeToParcel and CREATOR use the same field order (name, host, port), so the two must
 * change together.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Сервер диспетчерской: имя, адрес и порт.
 */
public class Server implements Parcelable {
    public static final Parcelable.Creator<Server> CREATOR = new Parcelable.Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            Server server = new Server();
            server.setName(in.readString());
            server.setHost(in.readString());
            server.setPort(in.readInt());
            return server;
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    private String name;
    private String host;
    private int port;

    /**
     * Основной сервер из настроек: "mainServer" и "mainPort" (1050, если порт не задан или не число).
     */
    public static Server fromPreferences(SharedPreferences p) {
        Server server = new Server();
        server.setName("main");
        // A missing host preference yields an empty host string rather than null.
        server.setHost(p.getString("mainServer", ""));
        int port;
        try {
            // The port is kept as a string preference and parsed here. A value such as "abc"
            // throws NumberFormatException and falls back to 1050, the same as when the key is
            // absent.
            port = Integer.parseInt(p.getString("mainPort", "1050"));
        } catch (NumberFormatException ignore) {
            port = 1050;
        }
        server.setPort(port);

        return server;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(host);
        dest.writeInt(port);
    }
}
