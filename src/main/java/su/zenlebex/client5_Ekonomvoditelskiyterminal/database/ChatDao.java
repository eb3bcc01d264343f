/*
 * Stores chat messages and channels as raw JSON text in chat_messages and chat_channels, keyed by
 * their text keys. A message is linked to its channel through the "channel" field of its JSON.
 * Messages are read back in rowid order, either by channel or by filtering every stored message on
 * its "order" field. saveChannel writes the channel row and then reads it back, returning a newly
 * parsed channel.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

/**
 * Каналы чатов по заказам и их сообщения, каждое в виде своих JSON-данных.
 */
public class ChatDao {

    private final AppDatabase database;

    ChatDao(AppDatabase database) {
        this.database = database;
    }

    public void saveMessage(String key, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_key", key);
        // A message without a channel field gets a null channel_key and never appears in
        // getMessages, though getOrderMessages can still find it by order.
        values.put("channel_key", message.data.optString("channel", null));
        values.put("data", message.data.toString());
        // REPLACE deletes the old row and inserts a new one with a fresh rowid, so saving a
        // message again moves it to the end of the rowid order.
        database.getWritableDatabase().insertWithOnConflict("chat_messages", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Канал из пуша запоминается в его последнем виде (открыт ли чат) и возвращается из базы
    public ChatChannel saveChannel(ChatChannel channel) {
        ContentValues values = new ContentValues();
        values.put("channel_key", channel.getKey());
        values.put("data", channel.data.toString());
        SQLiteDatabase db = database.getWritableDatabase();
        db.insertWithOnConflict("chat_channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Cursor c = db.rawQuery("SELECT data FROM chat_channels WHERE channel_key = ?",
                new String[]{channel.getKey()});
        try {
            // Reading the row back right after the replace returns its stored form; null comes
            // only if the row is missing.
            return c.moveToFirst() ? new ChatChannel(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    // Сообщения канала в порядке поступления
    public List<ChatMessage> getMessages(String channelKey) {
        List<ChatMessage> result = new ArrayList<>();
        // Rowid follows insertion order here because channel_key is text, so messages saved as A,
        // B, C come back as A, B, C.
        Cursor c = database.getReadableDatabase().rawQuery(
                "SELECT data FROM chat_messages WHERE channel_key = ? ORDER BY rowid",
                new String[]{channelKey});
        try {
            while (c.moveToNext()) {
                result.add(new ChatMessage(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    // Сообщения заказа, и водителя, и собеседника, в порядке поступления
    public List<ChatMessage> getOrderMessages(Integer orderId) {
        List<ChatMessage> result = new ArrayList<>();
        // This scans every stored message and compares the order as a string, so both 42 and "42"
        // in the JSON match orderId 42.
        Cursor c = database.getReadableDatabase().rawQuery("SELECT data FROM chat_messages ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                ChatMessage message = new ChatMessage(c.getString(0));
                if (String.valueOf(orderId).equals(message.data.optString("order"))) result.add(message);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
