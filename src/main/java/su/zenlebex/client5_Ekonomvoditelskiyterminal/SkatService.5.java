package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FCMessagingService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.hardware.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.User;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener {

    public int connectionState = 0;

    public boolean newRecordProtocol = false;

    public SkatConnection connection;

    public ChatManager chatManager;

    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<ClientCallback>(); // Слушатели изменений

    public Notifier notifier;

    protected int orderStatus = 0;

    private Timer sendTimer;

    public Taxometer taxometer;

    public SoundPlayer soundPlayer;
    public AppDatabase database;

    public OrderState orderState;

    public SharedPreferences preferences;
    public String deviceUuid;
    public boolean wakelockEnabled = true;
    public boolean orderPending = false;

    private AtomicBoolean connected = new AtomicBoolean(false);
    private Lock stateLock;

    private PowerManager.WakeLock wakeLock;

    public String balance = "0";
    private BonusAccount bonusAccount = null;
    private String pendingBalance = "0";
    public List<String> features = new ArrayList<String>();
    public boolean autoAccept = false;
    private Geocoder geocoder;
    public Location currentLocation;
    private Location lastLocation;
    private Double gpsAccuracy;
    private boolean gpsFixed = false;
    public boolean bookingUpdated = false;
    public User user = null;

    /**
     * Intents that arrive before connectionState reaches 2.
     */
    public List<Intent> pendingIntents = new ArrayList<Intent>(); // Отложенные intent'ы

    private String extrasData;
    private String lastCommand;
    private boolean extrasLoaded = false;

    public int activeProfileId = 0; // Активная анкета
    public List<Profile> profiles = new ArrayList<Profile>();
    public SparseArray<Profile> profilesById = new SparseArray<Profile>();
    public Integer lastOrderId = null, lastProfileId = null;
    public int freeTimeout = 10;
    public Integer protocolVersion = 1;
    /**
     * Keys of the confirmation-related settings.
     */
    private String[] confirmSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};

    boolean started = false;

    @Override
    public void onStart(Intent intent, int startid) {
        // onStart can be delivered more than once. Only the first call initialises and connects.
        if (started) return;
        started = true;
        super.onStart(intent, startid);
        // State 1 is set before connecting. Intents stay queued until the state reaches 2.
        setServiceState(1);

        registerCommandListener();
        initPreferences();
        initBluetooth();
        if (preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", preferences.getString("reservServer", ""));
        }

        // With asklogin set, no automatic connection is made; login has to be triggered elsewhere.
        if (!preferences.getBoolean("asklogin", false)) {
            if (preferences.contains("mainServer")) {
                try {
                    connect();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            } else {
                Log.d("skat", "Основной сервер не прописан. Не подключаемся");
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceHelper.update(this);
        // До выхода на рабочее состояние intent'ы откладываются
        if (connectionState >= 2) {
            handleIntent(intent);
        } else {
            // Queued intents are kept in arrival order in pendingIntents.
            pendingIntents.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStatusChanged(String p1, int p2, Bundle p3) {

    }

    @Override
    public void onProviderEnabled(String p1) {

    }

    @Override
    public void onProviderDisabled(String p1) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    public void sendRequest(String tag, JSONObject data, ServerCallback callback) {


        connection.send(tag, data, callback);

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w("skatService", "onTaskRemoved");


        // A one-shot pending intent for this service, fired 1000 ms after the task is removed.
        // ELAPSED_REALTIME does not wake the device, so the restart may wait until it is awake.
        PendingIntent restartPendingIntent = PendingIntent.getService(this, 1, new Intent(this, this.getClass()), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
    }


    /**
     * Runs on sendTimer. A $GPS line is always sent: the fresh position, the last known one, or
     * "$GPS;0;0". While the taxometer runs on an order, a track is sent even without a fix,
     * provided some location exists.
     */
    private class GpsSendTask extends TimerTask {



        @Override
        public void run() {
            Order currentOrder = orderState.order;
            if (currentLocation == null || gpsFixed == false) {
                Log.d("skat", "нет координаты GPS");

                if (lastLocation != null) {
                    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                    // locale is.
                    logToChat(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getSpeed(), lastLocation.getBearing()));
                } else {
                    logToChat("$GPS;0;0");
                }
                if (currentLocation != null && taxometer.isRunning() && currentOrder != null) {
                    sendTrack();
                }
                return;
            }
            logToChat(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", currentLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getSpeed(), currentLocation.getBearing()));

            if (currentOrder == null) return;

            // Пытаемся обработать состояние таксометра
            if (taxometer.isRunning()) {
                sendTrack();
            }
        }
    }

    private class GeocodeTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            Location location = currentLocation;
            Integer lastDate = preferences.getInt("last_location_date", 0);
            Date date = null;
            if (lastDate != 0) {
                date = new Date();
                // Дата хранится в секундах
                date.setTime(lastDate * 1000L);
            }
            Calendar dayAgo = Calendar.getInstance();
            dayAgo.add(Calendar.DATE, -1);
            // Geocoding runs at most once a day. It runs on the first call, when nothing is
            // stored, or when the stored time is over a day old.
            if (date == null || date.before(dayAgo.getTime())) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() <= 0) {
                        return "";
                    }
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String adminArea = address.getAdminArea();
                    String region = adminArea != null ? adminArea + ", " + locality : locality;
                    // The result looks like "country code, admin area, locality". When the admin
                    // area is null, it is "country code, locality".
                    String locationAddress = address.getCountryCode() + ", " + region;
                    Date now = new Date();
                    // The push registration is refreshed only when the address text changes. The
                    // timestamp is rewritten in both branches, so the one-day throttle restarts
                    // either way.
                    if (!preferences.getString("location_address", "").equals(locationAddress)) {
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("location_address", locationAddress);
                            editor.putInt("last_location_date", (int) (now.getTime() / 1000));
                            editor.apply();
                            FCMessagingService.updateRegistration(getApplicationContext(), true);
                        } catch (Exception ex) {
                            Log.d("skat", "Ошибка установки местоположения в настройки: " + ex.getLocalizedMessage());
                        }
                    } else {
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("last_location_date", (int) (now.getTime() / 1000));
                            editor.apply();
                        } catch (Exception ex) {
                            Log.d("skat", "Ошибка установки даты местоположения в настройки: " + ex.getLocalizedMessage());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * The caller must ensure that orderState.order and currentLocation are not null. The field
     * order of $TRACK is fixed and read positionally.
     */
    public void sendTrack() {
        logToChat(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", orderState.order.getId(),
                currentLocation.getLongitude(), currentLocation.getLatitude(), taxometer.getState(), currentLocation.getSpeed(), currentLocation.getBearing(), taxometer.getDistance(), taxometer.getWaitTime(), taxometer.getTripTime(), taxometer.getIdleTime(), taxometer.getCost()));
    }

    public void setCurrentOrder(Order order) throws RemoteException {
        setCurrentOrder(order, false);
    }

    /**
     * A null order clears the current order and tells the listeners. Unconfirmed orders are stored
     * with state 5 before any other check, so they are recorded even when they are then rejected.
     */
    public void setCurrentOrder(Order order, boolean notSend) throws RemoteException {
        Log.d("skat", "Установка активного заказа");
        if (order == null) {
            orderState.clearOrder();
            for (ClientCallback listener : getActiveListeners()) {
                listener.onCurrentOrderReset(null); // Обнуляем заказ
            }
            finishBroadcast();
            return;
        }

        // The preference is stored as a string. A non-numeric value makes parseInt throw.
        int predWait = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));

        if (order.isConfirmed() == false) {
            order.setState(5);
            database.orders.insert(order.data);
        }
        Integer order_id = order.getId();
        Rate rate = order.getRate();
        orderPending = false;
        // While the taxometer is running, a different order is rejected with BUSY_SAO, after $RCV
        // unless notSend is set. Drivers are told only if the current order has started. An order
        // with the same id returns without any change.
        if (taxometer.isRunning()) {
            Log.d("skat", "Запущен таксометр, игнорируем заказ");
            if (!order_id.equals(orderState.getOrderId())) {
                Log.d("skat", "Отклоняем заказ [C]");
                if (!notSend) {
                    logToChat("$RCV;" + order_id);
                }
                logToChat(String.format("$RJCT;%s;BUSY_SAO", order_id));
                if (orderState.order.isStarted() == true) {
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onOrderRejected(String.format(getString(R.string.already_on_order), order.getId(), orderState.order.getId()));
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                    finishBroadcast();
                }
            }
            return;
        }

        lastOrderId = lastProfileId = null;

        soundPlayer.stop();


        // All order-state changes below happen under the orderState monitor, so timers and status
        // are never seen half-updated by other holders of that lock.
        synchronized (orderState) {
            orderState.reset();
            orderState.setOrder(order);
            orderStatus = orderState.status = 11;
            if (order.isConfirmed() == true) {
                Log.d("skat", "Заказ уже подтвержден, таймер не запускаем");
                // A confirmed order with state null, 5 or 1 moves to status 2. States 3 and 11
                // resume the pause instead.
                if (orderState.order.getState() == null || orderState.order.getState() == 5 || orderState.order.getState() == 1) {
                    setOrderStatus(2);
                }
                if (orderState.order.getState() != null && (orderState.order.getState() == 3 || orderState.order.getState() == 11)) {
                    orderState.startPause();
                }

            } else {
                // An unconfirmed order waits predWait for acceptance, and the confirm timer runs
                // alongside it.
                orderState.accepted = false;
                orderState.setTimeout(predWait);
                orderState.startTimer();
                orderState.startConfirmTimer();
            }
            orderState.update();
            if (!notSend) {
                logToChat("$RCV;" + order_id);
            }
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Log.d("skat", "Запускаем активити");
            startActivity(intent);

            if (order.getRoute() != null) {
                JSONArray routeData = new JSONArray();
                for (Place point : order.getRoute()) {
                    routeData.put(point.toJson());
                }
            }

            for (ClientCallback listener : getActiveListeners()) { // Сообщаем, что у нас появился активный заказ
                listener.onCurrentOrderSet(order); // Заносим заказ
            }
            finishBroadcast();
            // The rate is applied only after listeners have the new order.
            applyRate(rate);
            Integer state = orderState.order.getState();
            if (state == null) return;
            // States 10 and 11 rebuild the countdown from server timestamps, so a restored order
            // continues from where it was. For example, with freeTimeout 10 and a pause started
            // 150 s ago, the timeout is 600 - 150 = 450 s.
            if (state == 10 || state == 11) {
                DateTime now = DateTime.now();
                if (state == 11) {
                    int secondsBetween = Seconds.secondsBetween(new DateTime(orderState.order.getPauseStart()), now).getSeconds();
                    orderState.setTimeout(freeTimeout * 60 - secondsBetween);
                    orderState.startPause();
                }
                if (state == 10) {
                    int secondsBetween = Seconds.secondsBetween(new DateTime(orderState.order.getWaitStart()), now).getSeconds();
                    if (orderState.order.getTimeoutMinutes() != null) orderState.setTimeout(orderState.order.getTimeoutMinutes() * 60 - secondsBetween);
                    else orderState.setTimeout(-secondsBetween);
                }
                orderState.startTimer();
                soundPlayer.play(R.raw.confirm);
            }
            // A postponed order (state 60) resumes only when both the postpone time and the
            // timeout are known. With 5 minutes and 120 s since postponement, the timeout is 300 -
            // 120 = 180 s.
            if (state == 60 && orderState.order.getPostponeTime() != null && orderState.order.getTimeoutMinutes() != null) {
                int postponeSeconds = Seconds.secondsBetween(new DateTime(orderState.order.getPostponeTime()), DateTime.now()).getSeconds();
                orderState.setTimeout(orderState.order.getTimeoutMinutes() * 60 - postponeSeconds);
                orderState.startTimer();
                soundPlayer.play(R.raw.confirm);
            }
        }


    }

    /**
     * activeProfileId changes only after the server accepts the switch. On ProfileException the
     * server's first message replaces the generic warning.
     */
    public void setProfile(final int profile_id) {
        connection.sendValue("SETPROFILE", profile_id, new ServerCallback() {
            @Override
            public void onResult(String tag, String error, List<String> mess) {
                if (error == null) {
                    activeProfileId = profile_id;
                    refreshProfile();
                } else {
                    Log.e("skat", String.format("%s %s", error, mess));
                    String warning;
                    warning = getString(R.string.profile_change_error);

                    switch (error) {
                        case "ProfileException":
                            if (mess.size() > 0) warning = mess.get(0);
                            break;
                    }
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onProfileChangeError(warning, false);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                    finishBroadcast();

                }
            }
        });
    }

    private Map<String, String> banReasonMap = new HashMap<String, String>();
    public boolean banned = false;

    /**
     * The ban reasons are rebuilt on every call, and cleared even when no extra data arrives. JSON
     * nulls are kept as null values.
     */
    public void handleIncomingMessage(String message, JSONObject ex) {
        banReasonMap.clear();
        // Without extra data, the message text is not broadcast; only the service notification is
        // refreshed.
        if (ex != null && ex.length() != 0) {
            try {
                for (Iterator it = ex.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    banReasonMap.put(key, ex.isNull(key) ? null : ex.getString(key));
                }
            } catch (JSONException ex1) {
            }
            soundPlayer.play(R.raw.sms);
            ServiceHelper.update(this);
            List<String> mess = getBanReasons();
            if (!StringUtils.isEmpty(message)) {
                // The server message goes first, followed by the ban reasons, one per line.
                mess.add(0, message);
            }

            try {
                for (ClientCallback listener : getActiveListeners()) {
                    listener.onServerMessage(StringUtils.join(mess, "\n"));
                }
            } catch (RemoteException ex1) {

            } finally {
                // finishBroadcast runs in finally, so the broadcast is closed even when a listener
                // throws.
                finishBroadcast();
            }
        } else {
            ServiceHelper.update(this);
        }

    }

    public void setServiceState(int serviceState) {
        connectionState = serviceState;
        ServiceHelper.update(this);
    }

    /**
     * The table is cleared before parsing. If the JSON fails midway, the extras inserted before
     * the bad element stay.
     */
    public synchronized void loadExtras(String extras) {
        database.extras.clear();
        try {
            JSONArray extrasJSON = new JSONArray(extras);
            for (int i = 0; i < extrasJSON.length(); i++) {
                GlobalExtra extra = new GlobalExtra(extrasJSON.getJSONObject(i));
                // Formula-based prices are computed once, at load time, with the taxometer's
                // current evaluator.
                if (extra.getFormula() != null) extra.setPrice(taxometer.evaluate(extra.getFormula()));
                database.extras.insert(extra.data);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This only sets the order. It starts no timers and notifies no listeners.
     */
    public void loadPreliminaryOrder(int orderId) throws RemoteException {
        Log.d("skat", "Устанавливаем текущий предварительный заказ из активити: " + orderId);
        Order prelOrder = database.orders.findById(orderId);
        if (prelOrder != null) {
            orderState.setOrder(prelOrder);
        } else {
            Log.d("skat", "Предварительный заказ не найден в списке");
        }

    }

    public void notifyOrderChanged(Order currentOrder) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            listener.onOrderChanged(currentOrder);
        }
        finishBroadcast();
    }

    public void notifyTaxometrResult(Order currentOrder, TaxometrResult result, int state) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            listener.onTaxometrResult(currentOrder, result, state);
        }
        finishBroadcast();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
