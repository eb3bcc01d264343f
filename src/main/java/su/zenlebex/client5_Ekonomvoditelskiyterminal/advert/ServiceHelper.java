/*
 * Manages the ongoing notification of SkatService on the low-importance SKAT channel, and a wakeup
 * alarm that starts the service again. init creates the channel, start puts the service in the
 * foreground, update reposts the notification only while the static flag is set, and stop clears
 * the flag and cancels the notification. scheduleReconnect and cancelReconnect build identical
 * PendingIntents, so a cancel removes the alarm that was set earlier. Each time build runs, it
 * picks the text from the ban flag, the connection state and the queue fields of the service.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.advert;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.RegionInfo;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;

/**
 * Постоянное уведомление службы (канал "SKAT": связь, место в очереди, блокировка) и будильник
 * переподключения. Будильник запускает службу через 10 минут (предел паузы между попытками
 * переподключения), если процесс к тому времени будет убит.
 */
public class ServiceHelper {

    private static final int NOTIFICATION_ID = 1;
    /**
     * 600 * 1000 ms is 600 seconds, which is ten minutes after the call.
     */
    private static final int RECONNECT_DELAY_MS = 600 * 1000;
    // Уведомление показывается от start до stop
    private static boolean foreground = false;

    public static void init(SkatService service) {
        // Channels exist only from API 26; below that, the compat builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createChannelWithImportance(service, "SKAT",
                    service.getString(R.string.channel_skat_name),
                    service.getString(R.string.channel_skat_description),
                    NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static void start(SkatService service) {
        foreground = true;
        // The flag is set before startForeground, so later update calls repost the notification
        // under the same id, 1.
        service.startForeground(NOTIFICATION_ID, build(service));
    }

    public static void update(SkatService service) {
        // Without this check, an update after stop would post the notification again after it had
        // been cancelled.
        if (!foreground) return;
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, build(service));
    }

    public static void stop(SkatService service) {
        foreground = false;
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    public static void scheduleReconnect(SkatService service) {
        AlarmManager alarm = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // set replaces an earlier alarm with a matching PendingIntent, so each call moves the
        // restart to ten minutes from now.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RECONNECT_DELAY_MS,
                reconnectIntent(service));
    }

    public static void cancelReconnect(SkatService service) {
        AlarmManager alarm = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(reconnectIntent(service));
    }

    private static PendingIntent reconnectIntent(SkatService service) {
        // The intent has no action or extras and uses the fixed request code 2, so it matches
        // across calls; this is what lets cancel find the scheduled alarm.
        return PendingIntent.getService(service, 2, new Intent(service, SkatService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification build(SkatService service) {
        String text;
        if (service.banned) {
            text = service.getString(R.string.service_notification_banned);
        } else if (service.connectionState >= 2) {
            text = service.getString(R.string.service_notification_connected);
            Integer regionId = service.queueRegionId;
            // The queue text needs both the region id and the position. A region missing from
            // regionsById is shown by its number, so region 7 prints as "7".
            if (regionId != null && service.queuePosition != null) {
                RegionInfo region;
                synchronized (service.regionsById) {
                    region = service.regionsById.get(regionId);
                }
                text = service.getString(R.string.service_notification_queue,
                        region != null ? region.name : String.valueOf(regionId), service.queuePosition);
            }
        } else {
            text = service.getString(R.string.service_notification_connecting);
        }
        PendingIntent open = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(service, "SKAT")
                .setSmallIcon(NotificationChannels.getSmallIcon())
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
