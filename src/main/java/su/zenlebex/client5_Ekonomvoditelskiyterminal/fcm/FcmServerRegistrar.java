package su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Регистрация устройства в рассылке основного сервера (mainServer): сервер запоминается при
 * отправке токена, и устройство подписывается на тему этого сервера, чтобы сервер мог
 * обращаться ко всем своим водителям.
 */
public class FcmServerRegistrar {

    public static void setServer(Context context, String server) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("fcm_server", server);
        editor.apply();
    }

    // Подписка на тему основного сервера; прежняя тема (другого сервера) снимается
    public static void subscribeServerTopic(Context context) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_server", "");
        if (server.isEmpty())
            return;
        Topics.subscribe(context, "server", server, true);
    }

    public static void subscribe(Context context, String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    // Адрес местоположения входит в регистрацию токена: при его смене она отправляется заново
    public static void updateLocationAddress(Context context, String address) {
        FCMessagingService.sendTokenToServer(context, true);
    }
}
