/*
 * Registers notification channels with the system NotificationManager on Android 8 and later, and
 * supplies the small icon drawable used for notifications. Each public creator builds a
 * NotificationChannel from an id, a visible name and a description, optionally adds a sound with
 * notification audio attributes and a vibration flag, then passes it to register.
 * NotificationChannel exists only from API 26, so callers must check the SDK level before calling;
 * @TargetApi only silences lint.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

/**
 * Каналы уведомлений (Android 8+) и значок уведомлений.
 */
public class NotificationChannels {

    public static int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context, String id, String name, String description) {
        // Uses IMPORTANCE_DEFAULT, which makes sound but does not pop up as a heads-up
        // notification.
        createChannelWithImportance(context, id, name, description, NotificationManager.IMPORTANCE_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannelWithImportance(Context context, String id, String name, String description,
                                                   int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        register(context, channel);
    }

    /**
     * Канал со своим звуком; vibrate включает вибрацию.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannelWithSound(Context context, String id, String name, String description,
                                              int importance, Uri sound, boolean vibrate) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // The attributes mark the sound as a notification, so it plays on the notification volume;
        // a null sound uri gives a silent channel.
        channel.setSound(sound, attributes);
        channel.enableVibration(vibrate);
        register(context, channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void register(Context context, NotificationChannel channel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and the channel is then quietly not registered.
        if (manager != null) {
            // For an id that already exists the system creates nothing new and only updates name
            // and description, keeping the user's sound and importance, so changing sound or
            // importance here has no effect on an installed channel.
            manager.createNotificationChannel(channel);
        }
    }
}
