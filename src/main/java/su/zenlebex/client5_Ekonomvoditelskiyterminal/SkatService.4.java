package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.helper.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.GlobalExtraEntity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener {

    static String ratesKey;

    private AddressLookupTask asyncTask;

    private Timer timer;
    private boolean gpsFixed = false;
    public Location currentLocation;
    private Location lastLocation;
    /**
     * elapsedRealtime in ms of the last GPS fix, 0 until the first one.
     */
    private long lastGpsFixTime;

    protected boolean ratesRequested = false;
    protected boolean rateRegionsRequested;

    protected boolean sessionReady = false;
    protected int orderStatus = 0;
    protected Integer orderStatus2;


    // Канал связи с сервером
    public SkatConnection connection;
    // Управление таксометром
    public Taxometer taxometer;
    // Звуковые оповещения
    public SoundPlayer soundPlayer;

    // Список callback'ов UI
    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<ClientCallback>();
    public RemoteCallbackList<StatusCallback> statusCallbacks = new RemoteCallbackList<StatusCallback>();
    public RemoteCallbackList<TariffCallback> commandCallbacks = new RemoteCallbackList<TariffCallback>();

    private ServiceRegistry binder = new ServiceRegistry();

    private SkatServiceApi.SkatServiceBinder binder2;

    public OrderDetailsGuard orderService;

    // Состояние активного заказа
    public OrderState orderState;

    // База данных
    public AppDatabase database;

    private Lock stateLock;

    public String deviceUuid;

    public com.github.zafarkhaja.semver.c_2 semanticVersion;

    private LocationManager locationManager;

    public int freeTimeout = 10;
    public Integer confirmMinutes = null;
    public Integer lastOrderId = null;
    public Integer displayMode = 1;
    public boolean newRecordProtocol = false;
    public boolean autoDispatch;

    public boolean registered = false;
    public int errorCount = 0;
    public int retryCount = 0;
    public boolean restartRequested = false;

    public Integer activeOrderId = null;
    public int activeProfileId = 0;
    public int callbackCount = 0;
    private boolean profileProposed = false;

    public final SparseArray<CachedEntry> cachedEntries = new SparseArray<>();
    private Date lastProcessedTime = null;
    private String lastAddress;
    private Map<String, String> banReasonMap = new HashMap<>();
    public List<Intent> pendingIntents = new ArrayList<>();


    // Менеджер настроек
    public SharedPreferences preferences;

    // Блокировка процессора
    private PowerManager.WakeLock wakeLock;

    private int updateInterval = 60;

    private AtomicBoolean connected = new AtomicBoolean(false);

    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    // a reference to chat management module
    public ChatManager chatManager;

    public boolean waybillsOk = true;
    private Geocoder geocoder;

    public Notifier notifier;

    public List<String> getBanReasons() {
        List<String> arr = new ArrayList<>();
        // Entries follow HashMap iteration order, not the order the reasons were added.
        for(String key : banReasonMap.keySet()) {
            String reason;
            switch (key) {
                case "order_reject":
                    reason = this.getString(R.string.ban_by_order_reject);
                    break;
                case "reserved_orders_ban":
                    reason = this.getString(R.string.ban_by_reserved_orders_ban);
                    break;
                case "prepaid":
                    reason = this.getString(R.string.ban_by_prepaid);
                    break;
                case "balance":
                    reason = this.getString(R.string.ban_by_balance);
                    break;
                case "admin":
                    reason = this.getString(R.string.ban_by_admin);
                    break;
                case "rating":
                    reason = this.getString(R.string.ban_by_rating);
                    break;
                case "work_time":
                    reason = this.getString(R.string.ban_by_work_time);
                    break;
                case "photo_report":
                    reason = this.getString(R.string.ban_by_photo_report);
                    break;
                default:
                    reason = "";
            }
            String value = banReasonMap.get(key);

            if(!StringUtils.isEmpty(value)) {
                // An "admin" reason becomes two entries, the label with a colon and then the
                // value. Other keys give one entry "label: value". An unknown key has an empty
                // label, so with value "x" it yields ": x".
                if(key.equals("admin")) {
                    arr.add(reason + ":");
                    arr.add(value);
                } else {
                    arr.add(reason + ": " + value);
                }
            } else {
                arr.add(reason);
            }
        }

        return arr;
    }

    // Собираем те слушатели, которые целы

    public ArrayList<ClientCallback> getActiveListeners() {
        // Each caller of this method follows its loop with finishBroadcast().
        int len = beginCallbackBroadcast();
        ArrayList<ClientCallback> res = new ArrayList<ClientCallback>();
        for(int i = 0; i < len; i++) {
            try {
                res.add(listeners.getBroadcastItem(i));
            } catch(NullPointerException ex) {
            }

        }
        return res;
    }

    public synchronized GlobalExtra getExtra(int id) {
        GlobalExtra ret = null;
        GlobalExtraEntity gef = database.globalExtras.findById(id); // extra global entity
        if(gef != null) {
            ret = new GlobalExtra(gef);
        }
        return ret;
    }

    public synchronized List<GlobalExtra> getAllExtras() {
        List<GlobalExtra> ret = new ArrayList<>();
        List<GlobalExtraEntity> gefs = database.globalExtras.getAll();
        if(gefs == null) return ret;

        for(GlobalExtraEntity e : gefs) {
            ret.add(new GlobalExtra(e));
        }
        return ret;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * onCreate sets this to the package versionName. It stays "0" if the lookup fails.
     */
    private String pendingBalance = "0";
    public String getPendingBalance() {
        return  pendingBalance;
    }

    public List<String> features = new ArrayList<String>();

    // обработчик интента
    public void handleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(action == null) {
            return;
        }
        switch(action) {
            case "chat.reply":
                chatManager.handleReply(intent);
                break;
        }
    }

    public boolean hasPendingId(String id) {
        return features.contains(id);
    }

    public void cancelOrder(Integer orderId, boolean cancellation, Integer reason) throws RemoteException {
        cancelOrderNotify(orderId, cancellation, reason, false);
    }

    /**
     * With notify set, the notice reaches listeners before the sound plays and the order is
     * removed.
     */
    public void cancelOrderNotify(Integer orderId, boolean cancellation, Integer reason, boolean notify) throws RemoteException {
        if(notify) {
            List<ClientCallback> listeners = getActiveListeners();
            for(ClientCallback c : listeners) {
                c.showNotice(getString(R.string.order_cancelled));
            }
            finishBroadcast();
        }
        soundPlayer.play(R.raw.cancel);
        removeOrder(orderId, cancellation, reason);
    }

    public void removeOrder(Integer orderId, boolean cancellation, Integer reason) throws RemoteException {
        removeOrderNotify(orderId, cancellation, reason, false);
    }

    public void removeOrderNotify(Integer orderId, boolean cancellation, Integer reason, boolean noreload) throws RemoteException {
        // A null id is ignored.
        if(orderId == null) { return; }

        // Removal runs under the same orderState lock as isOrderLocked and sendChatRate, so they
        // never see a half-removed order.
        synchronized(orderState) {
            orderService.remove(orderId.toString());

            final Order activeOrder = orderState.activeOrder;
            // isActive must be computed before clearOrder() below empties activeOrder.
            final boolean isActive = activeOrder != null && orderId.equals(activeOrder.getId());

            if(isActive) {
                orderState.clearOrder();
                orderState.resetState();
                orderState.save();
                taxometer.reset();
            }

            database.orders.delete(orderId);
            // A running taxometer keeps running but drops the removed order.
            if(taxometer.isRunning() && taxometer.getOrder() != null) {
                if(orderId.equals(taxometer.getOrder().getId())) {
                    taxometer.setOrder(null);
                }
            }

            // activeOrderId is cleared only on cancellation of that same order.
            if(cancellation && this.activeOrderId != null && this.activeOrderId.equals(orderId)) {
                activeOrderId = null;
            }

            if(isActive && !cancellation) {
                // Reason 100 reports the active order as intercepted, and any other reason as
                // removed. reason is unboxed here, so it must be non-null whenever an active order
                // is removed without cancellation.
                if(reason == 100) {
                    for(ClientCallback c : getActiveListeners()) {
                        c.onOrderIntercepted(false);
                    }
                } else {
                    for(ClientCallback c : getActiveListeners()) {
                        c.onOrderRemoved(reason);
                    }
                }
                finishBroadcast();
            } else if(cancellation) {
                List<ClientCallback> listeners = getActiveListeners();
                for(ClientCallback c : listeners) {
                    c.onOrderCancelled(orderId);
                }
                finishBroadcast();
            }

            notifyOrderCounts();

            // The first stored order becomes the new active one. With no orders left, mode and
            // orderStatus both return to 1. Passing noreload skips this.
            if(isActive && !noreload) {
                // Загружаем новое активное состояние
                Order newActiveOrder = database.orders.getFirst();
                if(newActiveOrder != null) applyActiveOrder(newActiveOrder, true);
                else {
                    orderState.mode = orderStatus = 1;
                    updateOrderStatus(true);
                }
            }
        }
    }


    public boolean hasActiveOrder() { return orderState.activeOrder != null; }

    public void notifyBan(int type) throws RemoteException {
        for(ClientCallback c : getActiveListeners()) {
            c.onBan(type);
        }
        finishBroadcast();
    }


    public void proposeOrder() {
        if(orderState.activeOrder != null) return;

        List<Profile> profiles = getProfiles();

        if(profiles.size() > 0) {
            Profile p = profiles.get(0);

            // A first profile with no start time, or one already active, is not proposed, yet it
            // still counts as proposed.
            if(p.getStartTime() == null || p.getId().equals(activeProfileId)) {
                profileProposed = true;
                return;
            }

            Log.d("skat", "Propose: " + p.getStartTime().toString() + " " + p.getName());
            for(ClientCallback c : getActiveListeners()) {
                // The flag is set inside the loop, so it stays false when no listener is
                // registered.
                profileProposed = true;
                try {
                    c.onProfileProposed(p.getName(), p.getId());
                } catch(RemoteException e) {
                    e.printStackTrace();
                }
            }
            finishBroadcast();
        }

    }

    public void notifyOrderCounts() {
        int propCount = database.orders.getProposed().size();
        int queueCount = database.orders.getQueued().size();

        Order firstOrder = null;
        // The first order's address is looked up only when proposed orders exist, and is null
        // otherwise.
        if (propCount > 0) {
            firstOrder = database.orders.getFirst();
        }

        String firstOrderAddress = null;
        if(firstOrder != null) {
            Place a = firstOrder.getFromPlace();
            if (a != null) {
                firstOrderAddress = a.toString();
            }
        }
        for(ClientCallback c : getActiveListeners()) {
            try {
                c.onCallbackCount(this.callbackCount);
                c.onOrderCountsChanged(propCount, queueCount, firstOrderAddress);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }

    public void notifyMessage(String message, String title, String header) throws RemoteException {
        for(ClientCallback c : getActiveListeners()) {
            c.onMessage(message, title, header);
        }
        finishBroadcast();
    }


    public boolean isOrderLocked() {
        synchronized(orderState) {
            return orderState.activeOrder != null && orderState.activeOrder.isLocked();
        }
    }

    public void logToChat(String text) {
        if(connection != null) {
            connection.send(text);
        }
    }

    public void sendChatRate(Integer state) {
        synchronized(orderState) {
            if(!hasActiveOrder()) return;

            orderState.setChatRate(state);
            orderState.save();

            // Locale.ENGLISH keeps the text the same on any device locale. Order 42 with state 1
            // gives "$CHRATE;42;1", and a null state prints "null".
            String checksum = String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                    orderState.activeOrder.getId(), state);

            logToChat(checksum);
        }
    }
    public String encryptAndLog(String first, String second) {
        return encryptAndLogOptionally(first, second, true);
    }

    /**
     * With encrypt false, the first field is sent empty. Fields always go in the order encoded
     * first, plain first, second, and the returned value equals the first field sent.
     */
    public String encryptAndLogOptionally(String first, String second, boolean encrypt) {
        String eFirst;
        if(encrypt) {
            eFirst = binder.encode(first);
        } else {
            eFirst = "";
        }
        List<String> fields = new ArrayList<>();
        fields.add(eFirst);
        fields.add(first);
        fields.add(second);
        connection.sendFields("", fields.toArray(new String[0]));
        return eFirst;
    }

    @Override
    public IBinder onBind(Intent t) {
        return binder2;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHelper.init(this);
        stateLock = new ReentrantLock();

        Log.d("skat", "Инициализируем службу СКАТ");
        database = AppDatabase.getInstance(this.getApplicationContext());
        // Addresses are looked up with Locale.ENGLISH, whatever the device locale.
        geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
        asyncTask = new AddressLookupTask();
        chatManager = new ChatManager(this, database, statusCallbacks);

        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction(Intent.ACTION_TIME_TICK);
        intFilt.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intFilt.addAction(Intent.ACTION_TIME_CHANGED);

        createSensorHelper();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pendingBalance = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // "0" marks a missing id. A random UUID is then made once and stored, and later starts
        // reuse it.
        deviceUuid = preferences.getString("uuid", "0");
        if(deviceUuid.equals("0")) {
            Log.d("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // A non-numeric "free_timeout" throws NumberFormatException and aborts onCreate.
        freeTimeout = Integer.valueOf(preferences.getString("free_timeout", "10"));
        // Only the exact value "1" turns this on.
        newRecordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");

        Log.d("skat", "Идентификатор устройства UUID " + deviceUuid);

        Log.d("skat", "Проверяем доступность GPS");

        String asw = Settings.Secure.getString(
                this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // LOCATION_PROVIDERS_ALLOWED lists the enabled providers. The broadcast is sent only when
        // that list is null or lacks "gps".
        if(asw == null || !asw.contains("gps")) {
            // Если GPS-порт не включен, просим системное приложение это сделать
            Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }

        Log.d("skat", "Запрашиваем обновление координат у GPS приемника");

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // GPS uses zero minimum time and distance, so every fix is delivered. Network fixes
            // need at least 1000 ms and 10 m between them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10f, this);
            locationManager.addGpsStatusListener(this);

        } catch(SecurityException t) {
            for(ClientCallback c : getActiveListeners()) {
                try {
                    c.onError(getString(R.string.insufficient_permissions));
                } catch(RemoteException e1) {
                    e1.printStackTrace();
                }
            }
            finishBroadcast();

        } catch(Exception r) {
            Log.d("skat", "GPS отсутствует");
            Toast.makeText(getApplicationContext(), "В вашем устройстве отсутствует GPS премник", Toast.LENGTH_LONG).show();
        }

        soundPlayer = new SoundPlayer(this);

        Log.d("skat", "Инициализируем таксометр");
        taxometer = new Taxometer(this);
        orderState = new OrderState(this, database);
        // A saved order is restored: orderStatus takes the saved mode. The taxometer is restarted
        // only for status 4, which the log names IN_PROCESS.
        synchronized(orderState) {
            if(hasActiveOrder()) {
                // Поднимаем статус заказа и возвращаем его таксометру
                Log.d("skat", String.format("Был сохранен заказ %s. Статус %d", orderState.activeOrder.getId(), orderState.activeOrder.getStatus()));
                orderStatus = orderState.mode;
                orderStatus2 = orderState.activeOrder.getStatus();
                Log.d("skat", "Order is active. Loading Taxometr state");
                taxometer.loadState();
                if(orderStatus2 != null && orderStatus2 == 4) {
                    Log.d("skat", "Order is IN_PROCESS, starting Taxometr");
                    taxometer.start(orderState.activeOrder, false);
                }
            }
        }

        Log.d("skat", "Загружаем стоянки");
        loadRegions();

        // When loading fails, ratesRequested is set. On success, the static ratesKey takes the
        // taxometer's key, shared by every instance.
        if(!taxometer.loadTariffs()) {
            Log.i("skat", "Загрузить тарифы не удалось");
            this.ratesRequested = true;
        } else {
            Log.i("skat", "тарифы загружены успешно");
            ratesKey = taxometer.tariffsKey;
        }

        if(!taxometer.tariffRegions.load()) {
            Log.i("skat", "Загрузить районы тарифов не удалось");
            this.rateRegionsRequested = true;
        } else {
            Log.i("skat", "районы тарифов загружены успешно");
        }

        Log.d("skat", "Инициализируем службы заказа");
        orderService = new OrderDetailsGuard(this);

        notifier = new Notifier(this, database);

        createGpsTracker();
        Log.d("skat", "Служба создана");

        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU running with the screen off. It is taken without
            // a timeout and released only in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            wakeLock.acquire();
        } catch(Exception rrr) {
            Log.d("skat", "Ошибка запрета засыпания");
        }

        // The preference is in seconds: "30" gives 30000 ms, used both as the first delay and the
        // period. Timer.schedule rejects a period of zero or less, and a non-numeric value throws
        // NumberFormatException here.
        Integer interval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        timer = new Timer();
        timer.schedule(new GpsSendTask(), interval, interval);
        ServiceHelper.init(this);
    }

    @Override
    public void onDestroy() {
        // Location updates are removed first, so no new fix or status event is handled while the
        // rest of the service shuts down.
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
        super.onDestroy();
        this.releaseOrderState();
        timer.cancel();
        taxometer.shutdown();
        orderState.close();
        try {
            // If acquiring failed, wakeLock may be null, and the exception this raises is caught
            // and logged.
            if(wakeLock.isHeld()) wakeLock.release();
        } catch(Exception r) {
            Log.d("skat", "Ошибка отмены запрета сна");
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch(event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsFixed = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // A satellite status update counts as fixed only if the last GPS location arrived
                // under 5000 ms ago. For example, a fix at 100000 ms elapsed and a status at
                // 104000 ms gives 4000 ms, so fixed; at 106000 ms it is not. elapsedRealtime keeps
                // counting through wall-clock and time-zone changes.
                gpsFixed = (SystemClock.elapsedRealtime() - lastGpsFixTime) < 5000;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsFixed = false;
                break;
        }
        // Оповещаем таксометр о фиксации позиции
        taxometer.setGpsFixed(gpsFixed);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location == null) {
            Log.d("skat", "Пустая координата");
            return;
        }

        // игнорируем фейки
        if(location.isFromMockProvider()) {
            Log.d("skat", "Фиктивная координата - игнорируем");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }

        // Network fixes are only kept in lastLocation. They never change currentLocation or
        // gpsFixed and never reach the taxometer.
        if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            Log.d("skat", "Получена координата от сети " + location.getLatitude() + "," + location.getLongitude());
            lastLocation = location;
        } else {
            currentLocation = location;

            lastGpsFixTime = SystemClock.elapsedRealtime();

            gpsFixed = true;
            // Оповещаем таксометр о фиксации позиции
            taxometer.setGpsFixed(true);
            if(taxometer.isRunning()) {
                taxometer.onLocation(location);
            }
            // An AsyncTask instance can run only once, and execute() on a task that is not PENDING
            // throws IllegalStateException. The single task made in onCreate therefore runs on the
            // first GPS fix only.
            if(asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                asyncTask.execute();
            }
            updateOrderStatus(false);
        }
    }
}
