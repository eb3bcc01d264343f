/*
 * Builds the notification for an order chat channel from the latest message stored for that
 * channel, and posts it on the CHAT_ORDER channel. The hash of the channel key is the id of the
 * notification and the request code of its PendingIntents, so each channel has one notification
 * that later messages overwrite. When the channel is active and the last message names an order,
 * an inline reply action sends the typed text to SkatService with action "chat.reply" and the
 * order id. The reply uses the KEY_REPLY and EXTRA_ORDER_ID keys from ChatManager.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.advert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.json.JSONObject;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;

/**
 * Уведомление о новом сообщении чата заказа (пуш типа 2), канал CHAT_ORDER: последнее сообщение
 * канала и ответ прямо из уведомления, который служба получает интентом "chat.reply" (ChatManager).
 */
public class ChatNotifier {

    public static void show(Context context, ChatChannel channel) {
        List<ChatMessage> messages = AppDatabase.getInstance(context).chats.getMessages(channel.getKey());
        // The channel's messages must be saved before this is called; with none stored, no
        // notification is shown.
        if (messages.isEmpty())
            return;
        // getMessages returns rows in rowid order, so the last element is the most recently stored
        // message.
        JSONObject last = messages.get(messages.size() - 1).data;
        JSONObject sender = last.optJSONObject("sender");
        // Any two keys with equal hashCode share one notification slot and one set of request
        // codes.
        int id = channel.getKey().hashCode();

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHAT_ORDER");
        builder.setSmallIcon(NotificationChannels.getSmallIcon());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The sender's name is used only when the sender object has a name field; otherwise the
        // generic chat title is shown.
        builder.setContentTitle(sender != null && sender.has("name") ? sender.optString("name")
                : context.getString(R.string.chat_notification_title));
        builder.setContentText(last.optString("text"));
        builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));

        // Ответить можно, пока чат открыт и известен заказ сообщения
        if (channel.isActive() && last.has("order")) {
            Intent reply = new Intent(context, SkatService.class);
            reply.setAction("chat.reply");
            // optInt also reads an order stored as a numeric string, such as "42" giving 42; a
            // value that cannot be read as a number gives 0.
            reply.putExtra(ChatManager.EXTRA_ORDER_ID, last.optInt("order"));
            // This uses the same request code as the tap intent, but a service PendingIntent is
            // distinct from an activity one, so neither replaces the other. FLAG_UPDATE_CURRENT
            // refreshes the order id on each new message.
            PendingIntent replyIntent = PendingIntent.getService(context, id, reply, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput input = new RemoteInput.Builder(ChatManager.KEY_REPLY)
                    .setLabel(context.getString(R.string.chat_notification_reply)).build();
            builder.addAction(new NotificationCompat.Action.Builder(NotificationChannels.getSmallIcon(),
                    context.getString(R.string.chat_notification_reply), replyIntent).addRemoteInput(input).build());
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Одно уведомление на канал: новое сообщение заменяет прежнее
        manager.notify("CHAT_ORDER", id, builder.build());
    }
}
