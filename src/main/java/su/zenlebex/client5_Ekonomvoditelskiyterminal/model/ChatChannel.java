/*
 * Wraps a chat channel's JSON and reads its key and active flag from it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Канал чата по заказу (из push-сообщения): ключ канала и признак, открыт ли чат.
 */
public class ChatChannel extends JsonModel {
    public static final Parcelable.Creator<ChatChannel> CREATOR =
            new ParcelableFactory<ChatChannel>().create(ChatChannel.class);

    public ChatChannel() {
        super();
    }

    public ChatChannel(String json) {
        // Malformed text throws IllegalArgumentException; null text gives empty data.
        super(parseObject(json));
    }

    public String getKey() {
        return getString("key");
    }

    public boolean isActive() {
        // False when the active field is absent.
        return getBoolean("active");
    }
}
