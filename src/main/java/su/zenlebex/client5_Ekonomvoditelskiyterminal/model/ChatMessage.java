/*
 * Builds chat messages either from server JSON text or locally from an order id and a text, with
 * channel and sender filled in afterwards through the setters.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import java.util.UUID;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Сообщение чата по заказу: ключ, заказ, текст, канал и отправитель.
 */
public class ChatMessage extends JsonModel {
    public static final Parcelable.Creator<ChatMessage> CREATOR =
            new ParcelableFactory<ChatMessage>().create(ChatMessage.class);

    public ChatMessage() {
        super();
    }

    /**
     * Сообщение, пришедшее с сервера.
     */
    public ChatMessage(String json) {
        super(parseObject(json));
    }

    /**
     * Сообщение водителя; ключ создается здесь же.
     */
    public ChatMessage(Integer orderId, String text) {
        super();
        set("key", UUID.randomUUID().toString());
        set("order", orderId);
        set("text", text);
    }

    public String getKey() {
        return getString("key");
    }

    public void setChannel(String channelKey) {
        set("channel", channelKey);
    }

    public void setSender(ChatMember sender) {
        set("sender", sender);
    }
}
