package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.Manifest;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FcmServerRegistrar;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.binder.SkatServiceBinder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;

public class SkatService extends Service implements
        LocationListener, GpsStatus.Listener {

    public Handler handler = new Handler();
    public boolean regionsRequested = false;
    private AddressLookupTask asyncTask;
    private Location lastLocation;
    private String extrasData;
    public Location currentLocation;
    private Lock stateLock;

    public OrderState orderState;
    public boolean autoDispatch;
    public SkatConnection connection;
    public ChatManager chatManager;
    public AppDatabase database;
    public SharedPreferences preferences;
    public SoundPlayer soundPlayer;
    public Taxometer taxometer;
    protected Integer orderStatus2;
    private SkatServiceBinder binder2;
    private LocationManager locationManager;
    private AtomicBoolean connected = new AtomicBoolean(false);
    public int connectionState = 0;
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);
    private int reconnectDelaySeconds = 5;
    private Double gpsAccuracy;
    private String sessionToken;
    private JSONObject sessionInitJson;
    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<ClientCallback>();
    public RemoteCallbackList<StatusCallback> statusCallbacks = new RemoteCallbackList<StatusCallback>();
    public RemoteCallbackList<TariffCallback> commandCallbacks = new RemoteCallbackList<TariffCallback>();
    public String balance = "0";
    public int prepaidTime = 0;
    private BonusAccount bonusAccount = null;
    public List<String> features = new ArrayList<>();
    public Integer activeOrderId = null;
    public final SparseArray<ClientSession> regionsById = new SparseArray<ClientSession>();
    public Integer lastOrderId = null;
    public Integer lastProfileId = null;
    public int freeTimeout = 10;
    public boolean busy = false;
    public boolean newRecordProtocol = false;
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    private Date lastReservedDate = null;
    private int updateInterval = 60;
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private PowerManager.WakeLock wakeLock;
    private Thread connectionThread;
    private boolean extrasLoaded = false;

    private void setupConnectionCallback() {
        ConnectionCallback connectionCallback = new ConnectionCallback() {

            @Override
            public void onConnected() {
                Log.d("skat", "Переподключение выполнено успешно");
                // Listener notification is posted to handler so it runs on the thread that created
                // the service's Handler.
                handler.post(() -> {
                    // Informing listeners of change
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onConnectionStateChanged(connectionState);
                        } catch (RemoteException ignored) {
                        }
                    }
                    finishBroadcasts();
                });
            }

            @Override
            public void onConnectionFailed(final Exception e) {
                Log.e("skat", "Ошибка при подключении", e);
                handler.post(() -> {

                    // Informing listeners of change
                    Log.d("skat", "Соединение закрыто с ошибкой");
                    // The last region and profile ids are cleared so auto-registration and profile
                    // reporting start fresh after reconnecting.
                    lastProfileId = null;
                    lastOrderId = null;
                    soundPlayer.stop();
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onConnecting();
                            listener.unregister();
                        } catch (RemoteException rex) {
                            rex.printStackTrace();
                        }
                    }
                    finishBroadcasts();

                    Log.d("skat", "Переподключаемся через " + reconnectDelaySeconds + " сек");
                    // A failed connection retries after reconnectDelaySeconds without checking
                    // reconnectEnabled. 5 s gives a 5000 ms delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connect();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }, reconnectDelaySeconds * 1000);
                });
            }

            @Override
            public void onDisconnected() {
                handler.post(() -> {
                    lastProfileId = null;
                    lastOrderId = null;
                    soundPlayer.stop();
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onDisconnected();
                            listener.unregister();
                        } catch (RemoteException rex) {
                            rex.printStackTrace();
                        }
                    }
                    finishBroadcasts();
                });
                // This check runs on the callback's own thread, not in the posted block.
                // disconnect() clears reconnectEnabled first, so a requested disconnect schedules
                // no reconnect.
                if (!reconnectEnabled.get()) {
                    // We do not need to reconnect
                    Log.d("skat", "No reconnection required");
                    return;
                }

                Log.d("skat", "Планируем переподключение");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, reconnectDelaySeconds * 1000);
            }
        };
        connection.setConnectionCallback(connectionCallback);
    }

    private void setupPreferenceListener() {
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
                Log.d("skat", "Изменена настройка " + key);
                // Any key containing "Server" or "Port", or exactly login or password, counts as a
                // connection setting. The key can be null, hence the checks.
                if (key != null && (key.contains("Server") || key.contains("Port") || key.equals("login")
                        || key.equals("password"))) {
                    Log.i("skat", "Настройки были изменены. Пробуем подключиться");
                    SharedPreferences.Editor editor = preferences.edit();
                    // The stored sid is cleared so the new settings are not used with the old
                    // session id.
                    editor.putString("sid", "");
                    editor.apply();
                    if (connection != null) {
                        if (connection.hasConnectionSettings()) {
                            Log.d("skat", "Введены настройки. Пробуем подключиться");
                            try {
                                connect();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("skat", "Недостаточно данных для подключения");
                            Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (key != null && key.equals("location_address")) {
                    String regId = preferences.getString("location_address", null);
                    if (regId != null) {
                        FcmServerRegistrar.updateLocationAddress(getApplicationContext(), regId);
                    }
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    private void applyRate(Rate newTariff) {
        if (newTariff == null) {
            Log.e("skat", "Тариф отсутствует");
            return;
        }
        // The taxometer is reset before the new rate is applied. The free timeout is then read
        // back from the taxometer and broadcast.
        taxometer.reset();
        taxometer.setRate(newTariff);
        freeTimeout = taxometer.getFreeTimeout();
        for (ClientCallback listener : getActiveListeners()) {
            try {
                listener.onFreeTimeoutChanged(freeTimeout);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finishBroadcasts();
    }

    private void disableAutoregButtonMode() {
        // Auto-registration is switched off only when button mode is "1" and it is currently
        // activated. Otherwise nothing is written.
        boolean isButtonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean isActivated = preferences.getBoolean("autoreg_activated", false);
        if (isButtonMode && isActivated) {
            Log.d("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    public void checkRegionEntry(boolean force) {
        // Auto-registration is never attempted while an order is held in orderState.
        if (connection == null || orderState.order != null) {
            return;
        }
        boolean order_required = preferences.getString("autoreg_required", "0").equals("1");
        boolean regionEnabled = preferences.getString("autoreg_enable", "0").equals("1") && preferences.getBoolean("autoreg_activated", false);
        if (!order_required && !regionEnabled) {
            Log.d("skat", "Проверка координат на вхождение в районы НЕ ведётся");
            return;
        }
        if (currentLocation == null) {
            Log.d("skat", "Проверка координат на вхождение в районы не будет произведена: нет координат");
            return;
        }
        Date now = new Date();
        // diff is 0 when no check has run yet. That case is caught separately below, so the first
        // check always runs.
        long diff = lastReservedDate != null ? now.getTime() - lastReservedDate.getTime() : 0;
        // The check is rate-limited to updateInterval seconds unless forced. The comparison is
        // strictly greater on truncated seconds. With 60, a gap of 60.9 s is skipped and 61 s
        // runs.
        if (force || lastReservedDate == null || TimeUnit.MILLISECONDS.toSeconds(diff) > updateInterval) {
            Log.d("skat", "Проверка координат на вхождение в районы");
            synchronized (regionPolygons) {
                if (regionPolygons != null) {
                    Iterator iRegionPolygons = regionPolygons.iterator();
                    while (iRegionPolygons.hasNext()) {
                        RegionPolygon regionPolygon = (RegionPolygon) iRegionPolygons.next();
                        if (regionPolygon.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                            Log.d("skat", String.format("Есть вхождение в регион %s", new Object[]{regionPolygon.getId()}));
                            // A region matching lastOrderId is not sent again. Every other
                            // matching polygon sends its own $AUTOREG.
                            if (lastOrderId == null || !lastOrderId.equals(regionPolygon.getId())) {
                                // Locale.ENGLISH keeps '.' as the decimal separator in the
                                // coordinates. %f writes six decimals, e.g. 55.751244;37.618423.
                                connection.send(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", new Object[]{Double.valueOf(currentLocation.getLatitude()), Double.valueOf(currentLocation.getLongitude())}));
                            }
                        }
                    }
                }
            }
            // The timestamp moves on every check that runs, even when no polygon matched, so the
            // next check waits a full interval.
            lastReservedDate = now;
        }
    }

    public void broadcastTariffState(boolean isRunning, float distance, BigDecimal amount, int totalDistance, int idleTime, String tariffCode, float speed, int intraCityAmount, int intercityAmount, boolean isIntercity, String s0, String s1, String s2) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            // The amount goes over as a whole number of hundredths. Two decimals with HALF_DOWN
            // turns 12.345 into 12.34 and sends 1234, while 12.346 becomes 12.35 and sends 1235.
            listener.onTaxometerState(isRunning, distance, amount.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue(), totalDistance, idleTime, tariffCode, speed, intraCityAmount, intercityAmount, isIntercity, s0, s1, s2);
        }
        finishBroadcasts();
    }

    public void clearBillingInfo() {
        sessionToken = null;
        gpsAccuracy = null;
        sessionInitJson = null;
    }

    public void notifyBillingInfo() throws RemoteException {
        // Without a session token nothing is sent. Without the init JSON only the generic billing
        // info goes out.
        if (sessionToken != null) {
            if (sessionInitJson != null) {
                try {
                    // Billing type: "prepay", "postpay" or anything else
                    String type = sessionInitJson.getString("type");
                    byte b = -1;
                    // The hash code only screens the value and equals() confirms it. b stays -1
                    // for any other type, including a hash collision, and falls through to the
                    // generic onBillingInfo.
                    int hashCode = type.hashCode();
                    if (hashCode != -980101339) {
                        if (hashCode == -391195640 && type.equals("postpay")) {
                            b = 1;
                        }
                    } else if (type.equals("prepay")) {
                        b = 0;
                    }
                    switch (b) {
                        case 0:
                            // A prepay session must carry an integer "duration" and a postpay
                            // session a "billing_time" string. If that key or "type" is missing,
                            // JSONException is thrown, logged below, and no billing callback is
                            // sent.
                            int seconds = sessionInitJson.getInt("duration");
                            Iterator it = getActiveListeners().iterator();
                            while (it.hasNext()) {
                                ((ClientCallback) it.next()).onPrepaidBillingInfo(sessionToken, gpsAccuracy, seconds);
                            }
                            finishBroadcasts();
                            break;
                        case 1:
                            Iterator it2 = getActiveListeners().iterator();
                            while (it2.hasNext()) {
                                ((ClientCallback) it2.next()).onPostpaidBillingInfo(sessionToken, gpsAccuracy, sessionInitJson.getString("billing_time"));
                            }
                            finishBroadcasts();
                            break;
                        default:
                            Iterator it3 = getActiveListeners().iterator();
                            while (it3.hasNext()) {
                                ((ClientCallback) it3.next()).onBillingInfo(sessionToken, gpsAccuracy);
                            }
                            finishBroadcasts();
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("skat", "Unable to retrieve profile data");
                }
            } else {
                Iterator it4 = getActiveListeners().iterator();
                while (it4.hasNext()) {
                    ((ClientCallback) it4.next()).onBillingInfo(sessionToken, gpsAccuracy);
                }
                finishBroadcasts();
            }
        }
    }

    public void enterWaitingMode() {
        synchronized (orderState) {
            if (hasActiveOrder()) {
                Log.d("skat", "Клиент не выходит. Заказ: " + orderState.order.getId() + " status: " + orderStatus2);
                // With no known status there is nothing to switch from.
                if (orderStatus2 == null) {
                    return;
                }
                if (taxometer.isRunning()) {
                    Log.d("skat", "Таксометр уже запущен, игнорируем");
                    return;
                }
                if (orderStatus2 != 4) {
                    switch (orderStatus2) {
                        // Only status 11 enters waiting mode. It moves to 7 and starts the
                        // taxometer. All other statuses, 4 included, are left untouched.
                        case 11:
                            Log.d("skat", "Запускаем режим ожидания");
                            setOrderStatus(7);
                            orderState.order.setStatus(7);
                            // orderStatus2 has already been set to 7 here, so the chat log records
                            // the new status.
                            logToChat(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderState.order.getId(), orderStatus2));
                            orderState.save();
                            taxometer.start(orderState.order, true, true);
                            try {
                                notifyOrderChanged(orderState.order);
                            } catch (RemoteException re) {
                                re.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * The local copy and orderState are kept in step. Status changes should go through here.
     */
    public void setOrderStatus(Integer status) {
        orderStatus2 = status;
        orderState.setStatus(status);
    }

    public void connect() throws RemoteException {
        // Only one connection thread may exist. The thread clears this field itself when it ends,
        // whether it succeeds or fails, which allows the next connect().
        if (connectionThread != null) {
            Log.d("skat", "Поток подключения уже запущен!");
            return;
        }
        ServiceHelper.start(this);
        // This is set before the thread starts, so a drop during or after connecting triggers the
        // delayed reconnect in onDisconnected.
        reconnectEnabled.set(true);
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.d("skat", "run connection thread");
                try {
                    // doConnect() returning false without throwing is reported as a failure too.
                    if (!connection.doConnect()) {
                        scheduleConnectionFailed("Inconsistency in Skatable.doConnect()");
                    }
                } catch (SkatException e0) {
                    String errText = e0.getLocalizedMessage();
                    if (e0.getCause() != null) {
                        errText += "\n" + e0.getCause().getLocalizedMessage();
                    }
                    scheduleConnectionFailed(errText);
                    logDebug("SkatException in doConnect():");
                    e0.printStackTrace();
                } catch (Exception ex) {
                    logDebug("SkatException in doConnect(): " + ex.getLocalizedMessage());
                    scheduleConnectionFailed(ex.getLocalizedMessage());
                } finally {
                    connectionThread = null;
                }
            }
        };

        connectionThread.start();

        // The state change and onConnecting broadcast happen on the caller's thread right after
        // start(). They do not wait for the connection result.
        setServiceState(1);
        for (ClientCallback listener : getActiveListeners()) {
            listener.onConnecting();
        }
        finishBroadcasts();
    }

    public void disconnect() {
        Log.d("skat", "doDisconnect");
        // This must be cleared before the connection is closed so onDisconnected does not schedule
        // a reconnect.
        reconnectEnabled.set(false);
        if (connectionThread != null) {
            try {
                connectionThread.interrupt();
                // This waits for the connecting thread to finish before the connection is closed
                // and dropped.
                connectionThread.join();
            } catch (InterruptedException ie) {
                logDebug("doDisconnect: failed catching connecting thread");
            } catch(NullPointerException e) {
                e.printStackTrace();
            } finally {
                connectionThread = null;
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
        Log.d("skat", "skat disconnect success");
        connection = null;
        ServiceHelper.stop(this);
        stopForeground(true);
    }

    /**
     * Every loop over getActiveListeners() has to end here. It closes the listener broadcast and
     * releases stateLock. A broadcast that is not open and a lock not held by this thread are both
     * tolerated, so a second call, or a call with nothing to finish, only logs or is ignored.
     */
    public void finishBroadcasts() {
        try {
            listeners.finishBroadcast();
        } catch (IllegalStateException e) {
            Log.w("skat", "Не удалось завершить широковещательную рассылку");
        }
        try {
            stateLock.unlock();
        } catch (IllegalMonitorStateException ignored) {
            // The lock is not held by this thread
        }
    }

    public void notifyProfileChanged() {
        // Ids above 0 show the profile name, or the "unselected" text if the id is unknown. -1
        // always shows "unselected". 0 and other negatives broadcast nothing.
        if (activeProfileId > 0) {
            Profile profile = profilesById.get(activeProfileId, null);
            String profileName = getString(R.string.profile_unselected);
            if (profile != null) {
                profileName = profile.getName();
            }

            for (ClientCallback listener : getActiveListeners()) {
                try {
                    listener.onProfileChanged(profileName, profiles.size() > 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            finishBroadcasts();
        } else if (activeProfileId == -1) {
            String profileName = getString(R.string.profile_unselected);
            for (ClientCallback listener : getActiveListeners()) {
                try {
                    listener.onProfileChanged(profileName, profiles.size() > 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            finishBroadcasts();
        }
        // An order is proposed only while extras are not yet loaded and at least one profile
        // exists.
        if (!extrasLoaded && profiles.size() > 0) {
            proposeOrder();
        }
    }

    public List<Profile> getSortedProfiles() {
        // Location sources are tried in order: current fix, last fix, then the last known GPS and
        // network locations. Those last two are read only with a location permission granted.
        Location location = currentLocation;
        if (location == null) location = lastLocation;
        if (location == null &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        ) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        ) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (location == null) Log.d("skat", "Location unknown");
        else Log.d("skat", "Location: " + location.toString());
        // The list is a copy, but setDistance changes the shared Profile objects.
        List<Profile> sortedProfiles = new ArrayList<>(profiles);
        for (Profile profile : sortedProfiles) {
            Location loc = new Location("");
            loc.setLatitude(profile.getLatitude());
            loc.setLongitude(profile.getLongitude());
            // Distance is in meters. It is null for every profile when no location is known.
            profile.setDistance(location != null ? Double.valueOf(location.distanceTo(loc)) : null);
        }
        Collections.sort(sortedProfiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile o1, Profile o2) {
                // Profiles without a distance sort first, then the rest go nearest first.
                if (o1.getDistance() == null && o2.getDistance() == null) {
                    return 0;
                } else if (o1.getDistance() == null && o2.getDistance() != null) {
                    return -1;
                } else if (o1.getDistance() != null && o2.getDistance() == null) {
                    return 1;
                } else {
                    return o1.getDistance().compareTo(o2.getDistance());
                }
            }
        });

        return sortedProfiles;
    }
}
