/*
 * Posts a notification on the ADS channel for one advert; tapping it opens MainActivity with the
 * advert title and text as extras. The advert id serves as both the PendingIntent request code and
 * the notification id, so each advert keeps its own tap intent and its own notification slot.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.advert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.AdvertData;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;

/**
 * Уведомление о новом объявлении (пуш типа 1), канал ADS. Нажатие открывает главный экран
 * с заголовком и текстом объявления, и тот показывает его (showAdvertDialog).
 */
public class AdvertNotifier {

    public static void show(Context context, AdvertData advert) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(MainActivity.EXTRA_ADVERT_TITLE, advert.title);
        intent.putExtra(MainActivity.EXTRA_ADVERT_TEXT, advert.text);
        // FLAG_UPDATE_CURRENT with the advert id as request code refreshes the extras of an
        // earlier intent for the same advert. Different ids get separate intents, so tapping one
        // advert never opens another advert's text.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, advert.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ADS");
        builder.setSmallIcon(NotificationChannels.getSmallIcon());
        builder.setAutoCancel(true);
        // A null title falls back to the generic string resource. The text is set as is, and
        // BigTextStyle lets long text expand.
        builder.setContentTitle(advert.title != null ? advert.title
                : context.getString(R.string.advert_notification_title));
        builder.setContentText(advert.text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(advert.text));
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Обновлённое объявление заменяет своё прежнее уведомление
        manager.notify("ADS", advert.id, builder.build());
    }
}
