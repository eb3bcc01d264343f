/*
 * Registers the device's Firebase push token with a push server and turns incoming push messages
 * into stored records and local notifications. sendTokenToServer posts the token with app, user
 * and server details as a multipart form. A reply whose status is "ok" clears the preference flag
 * fcm_needSend, so later non-forced calls return early; onNewToken sets the flag again and forces
 * a resend. onMessageReceived branches on the data field "type": adverts are saved and shown, chat
 * messages are saved, forwarded to SkatService and shown, and orders are parsed and shown. A
 * missing or unknown type falls back to the plain notification payload.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.AdvertNotifier;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.ChatNotifier;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.NotificationChannels;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.OrderNotifier;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.AdvertData;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMember;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

public class FCMessagingService extends FirebaseMessagingService {

    private static final String TAG = FCMessagingService.class.getSimpleName();
    /**
     * Default shared preferences, filled in onCreate. The service runs onCreate before it delivers
     * callbacks, so onNewToken can rely on this field.
     */
    SharedPreferences preferences;
    // Один клиент на все отправки токена
    static OkHttpClient httpClient = new OkHttpClient.Builder().build();


    // Отправляет токен на сервер рассылки; без force только если он ещё не был принят
    public static void sendTokenToServer(final Context context, boolean force) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // force skips this check. The flag defaults to true, so a device with no stored value
        // always sends.
        if(!force && !prefs.getBoolean("fcm_needSend", true))
            return; //Токен уже отправлен
        // Passes the stored main server (empty if unset) to FcmServerRegistrar before the token
        // check, so this happens even when no token is available yet.
        FcmServerRegistrar.setServer(context, prefs.getString("mainServer", ""));
        String token = FirebaseInstanceId.getInstance().getToken();
        // getToken gives null while no token exists yet. Nothing is sent and fcm_needSend keeps
        // its value, so a later call can try again.
        if (token == null)
            return; //Не получилось вытащить токен телефона
        String address = prefs.getString("location_address", "");
        // Uses user_code if stored, otherwise login, otherwise an empty string.
        String user = prefs.getString("user_code", prefs.getString("login", ""));
        // Joins host and port, e.g. host "srv" with port "8080" gives "srv:8080"; with both unset
        // the value is ":".
        String server = prefs.getString("mainServer", "")+":"+prefs.getString("mainPort", "");
        String appVersion;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info can't be read, the literal "no" is sent as the app version.
            appVersion = "no";
            e.printStackTrace();
        }
        Log.d(TAG, "Отправка токена в компанию Нордлайн, user '"+user+"' server '"+server+"'");

        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        form.addFormDataPart("app", "terminal");
        form.addFormDataPart("app_version", appVersion);
        form.addFormDataPart("os", "android");
        form.addFormDataPart("customer", server);
        form.addFormDataPart("user", user);
        form.addFormDataPart("token", token);
        form.addFormDataPart("address", address);

        MultipartBody requestBody = form.build();

        Request request = new Request.Builder()
                .url("https://push.example/devices/add")
                .post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        // The request runs asynchronously on OkHttp's threads, so this method returns before any
        // reply. The only lasting trace of the result is the fcm_needSend flag.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply leaves fcm_needSend unchanged, so the next non-forced call sends
                // again.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Ошибка отправки запроса на сервер: "+response.toString());
                    response.close();
                    return;
                }
                String status;
                try {
                    // The body must be a JSON object with a string "status". A parse error or a
                    // missing key ends in the catch and leaves the flag set.
                    JSONObject json = new JSONObject(response.body().string());
                    status = json.getString("status");
                } catch (Exception e) {
                    Log.d(TAG, "Неверный формат ответа");
                    return;
                }
                if (status == null) {
                    Log.d(TAG, "Неожиданный ответ сервера");
                    return;
                }
                // Only the exact status "ok" marks the token as delivered; any other status is
                // logged and retried on a later call.
                if (status.equals("ok")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("fcm_needSend", false);
                    editor.apply();
                    Log.d(TAG, "Успешно");
                } else {
                    Log.d(TAG, "Ошибочный статус "+status);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Ошибка отправки запроса на сервер");
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences =  PreferenceManager.getDefaultSharedPreferences(this);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        String type = null;
        // A message with no data, or with data but no "type" key, goes to showNotification. That
        // shows something only if the message has a notification payload.
        if (remoteMessage.getData().size() != 0) {
            type = remoteMessage.getData().get("type");
        }

        if (type == null) {
            showNotification(remoteMessage);
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Message data payload: " + data);


        //Прогда обработки по типу сообщения
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        switch (type) {
            case "1":
                // The id field must hold a decimal integer; otherwise Integer.valueOf throws.
                Integer advertId = Integer.valueOf(data.get("id"));
                AdvertData advert = db.adverts.get(advertId);

                // An advert already stored under this id is updated in place, keeping its
                // timestamp. Otherwise a new one is made with only the id set. In both cases
                // title, text and pushId are overwritten from the message.
                if (advert == null) {
                    advert = new AdvertData();
                    advert.id = advertId;
                }

                advert.title = data.get("title");
                advert.text = data.get("fullText");
                // pushId keeps the Firebase message id of the push that last updated this advert.
                advert.pushId = remoteMessage.getMessageId();
                db.adverts.save(advert);

                AdvertNotifier.show(getApplicationContext(), advert);
                break;

            case "2":
                // Channel, sender and message are each built from their own data field. The
                // message is linked to the channel key and the sender before it is saved under its
                // own key.
                ChatChannel chatChannel = new ChatChannel(data.get("channel"));
                ChatMember chatSender = new ChatMember(data.get("sender"));
                ChatMessage chatMessage = new ChatMessage(data.get("message"));
                chatMessage.setChannel(chatChannel.getKey());
                chatMessage.setSender(chatSender);
                db.chats.saveMessage(chatMessage.getKey(), chatMessage);
                // Передаём сообщение чату службы (ChatManager): он рассылает его слушателям чата заказа
                startService(new Intent(this, SkatService.class).setAction("chat.message")
                        .putExtra("channel", chatChannel.data.toString())
                        .putExtra("message", chatMessage.data.toString()));

                // ChatNotifier is given the value returned by saveChannel, not the freshly parsed
                // chatChannel.
                ChatNotifier.show(getApplicationContext(), db.chats.saveChannel(chatChannel));
                break;

            case "3":
                try {
                    // requireNonNull turns a missing "order" field into a NullPointerException,
                    // caught below along with JSONException. The order JSON needs an integer "id"
                    // and a "time" object holding a string "reservation_human".
                    JSONObject json = new JSONObject(Objects.requireNonNull(data.get("order")));
                    Integer order = json.getInt("id");
                    String time = json.getJSONObject("time").getString("reservation_human");
                    OrderNotifier.show(getApplicationContext(), order, time);
                } catch (NullPointerException | JSONException e) {
                    // On bad order data, no notification is shown. The raw data map is attached as
                    // a Crashlytics custom key before the exception is recorded, so the report
                    // carries the payload.
                    FirebaseCrashlytics.getInstance().setCustomKey("notification.data", data.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;

            default:
                showNotification(remoteMessage);
        }
    }

    public void showNotification(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages without a notification payload end here and show nothing.
        if (notification == null) return;

        // Posts on the channel id "PUSH"; on Android 8 and later a notification only appears if
        // that channel exists.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PUSH");
        mBuilder.setSmallIcon(NotificationChannels.getSmallIcon());
        mBuilder.setColor(ContextCompat.getColor(this, R.color.mainButtonPrimaryBackground));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(notification.getTitle());
        mBuilder.setContentText(notification.getBody());

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The send time in milliseconds, narrowed to its low 32 bits, serves as the notification
        // id. Pushes sent at different moments usually get separate entries instead of replacing
        // each other.
        notificationManager.notify((int) remoteMessage.getSentTime(), mBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        SharedPreferences.Editor editor = preferences.edit();
        // The flag is set before sending. If the forced send below fails, later non-forced calls
        // still retry.
        editor.putBoolean("fcm_needSend", true);
        editor.apply();

        sendTokenToServer(getApplicationContext(), true);  //Отправляем на сервер рассылки
        FcmServerRegistrar.subscribeServerTopic(getApplicationContext()); //Подписываемся на тему основного сервера
        FcmServerRegistrar.subscribe(getApplicationContext(), "news");
    }
}
