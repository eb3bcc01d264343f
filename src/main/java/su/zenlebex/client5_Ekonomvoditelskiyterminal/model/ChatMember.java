/*
 * Wraps a chat sender's JSON object with no accessors of its own; ChatMessage.setSender embeds its
 * data.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Участник чата: отправитель сообщения (id, name).
 */
public class ChatMember extends JsonModel {
    public static final Parcelable.Creator<ChatMember> CREATOR =
            new ParcelableFactory<ChatMember>().create(ChatMember.class);

    public ChatMember() {
        super();
    }

    public ChatMember(String json) {
        // Null text gives empty data; malformed text throws IllegalArgumentException.
        super(parseObject(json));
    }
}
