/*
 * Shows a high-priority pre-order reminder on the PRE_ORDER channel; its text is formatted from
 * the order id and the time string, and tapping it opens MainActivity. The order id is both the
 * request code and the notification id, so a repeated reminder for the same order replaces the
 * earlier one.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.advert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;

/**
 * Напоминание о предварительном заказе (пуш типа 3), канал PRE_ORDER. Нажатие открывает главный экран.
 */
public class OrderNotifier {

    public static void show(Context context, Integer orderId, String time) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // orderId is unboxed here and again in notify, so a null id throws a NullPointerException.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, orderId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PRE_ORDER");
        builder.setSmallIcon(NotificationChannels.getSmallIcon());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle(context.getString(R.string.pre_order_notification_title));
        // The format arguments are orderId and then time. For order 42 at "18:30", these fill the
        // first and second placeholders of the string.
        builder.setContentText(context.getString(R.string.pre_order_notification_text, orderId, time));
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Одно уведомление на заказ: повторное напоминание заменяет прежнее
        manager.notify("PRE_ORDER", orderId, builder.build());
    }
}
