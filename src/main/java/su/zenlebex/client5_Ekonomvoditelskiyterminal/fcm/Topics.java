/*
 * Subscribes the device to Firebase topics named by kind and id, and remembers the current topic
 * of each kind in default shared preferences. subscribe can first drop the remembered topic of the
 * same kind; unsubscribe drops it and forgets it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Подписки на темы рассылки вида "город_12", "служба_3". Текущая тема каждого вида хранится
 * в настройке "topic_<вид>", чтобы её можно было снять.
 */
public class Topics {

    // exclusive: прежняя тема того же вида снимается
    public static void subscribe(Context context, String kind, String id, boolean exclusive) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: kind "service" and id "3" give topic "service_3", remembered under key
        // "topic_service".
        String topic = kind + "_" + id;
        String previous = prefs.getString("topic_" + kind, null);
        // A repeat of the same topic, or a non-exclusive call, leaves the previous subscription in
        // place.
        if (exclusive && previous != null && !previous.equals(topic)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(previous);
        }
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        // The stored topic is overwritten even when not exclusive, so only the latest topic of a
        // kind can later be removed by unsubscribe.
        prefs.edit().putString("topic_" + kind, topic).apply();
    }

    public static void subscribeService(Context context, String serviceId) {
        subscribe(context, "service", serviceId, true);
    }

    public static void unsubscribe(Context context, String kind) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String previous = prefs.getString("topic_" + kind, null);
        // With nothing stored for the kind, no call is made to Firebase.
        if (previous != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(previous);
            prefs.edit().remove("topic_" + kind).apply();
        }
    }
}
