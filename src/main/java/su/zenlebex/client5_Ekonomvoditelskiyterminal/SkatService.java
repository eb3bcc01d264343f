package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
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
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import org.json.JSONObject;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.hardware.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.User;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener {
    static String ratesKey;

    private JSONObject sessionInitJson;

    private Thread workerThread;

    private AddressLookupTask asyncTask;

    public SkatConnection connection;

    public ChatManager chatManager;

    private PowerManager.WakeLock wakeLock;

    private SkatServiceApi.SkatServiceBinder binder2;

    public com.github.zafarkhaja.semver.c_2 semverVersion;

    private LocationManager locationManager;

    public Location currentLocation;

    private Location lastLocation;

    private Timer timer;

    public Taxometer taxometer;

    private long lastGpsFixTime;

    public Notifier notifier;

    public OrderState orderState;

    public AppDatabase database;

    private Lock stateLock;

    public SharedPreferences preferences;

    public boolean acceptorServiceEnabled;

    public SoundPlayer soundPlayer;

    public String deviceUuid;

    private Geocoder geocoder;

    private String gameUrl;

    protected boolean configurationRequested;
    protected boolean orderTimesRequested;

    protected Integer externalId;

    public TablePriceCacher tablePriceCacher;

    private String sessionToken;

    private Double gpsAccuracy;

    public Handler handler = new Handler();

    public boolean regionsRequested = false;
    protected boolean cancelShown = false;
    protected boolean smsTemplatesRequested = false;
    protected boolean aboutRequested = false;

    protected int orderStatus = 0;

    private AtomicBoolean connected = new AtomicBoolean(false);

    public int connectionState = 0;

    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);

    private int reconnectDelaySeconds = 5;

    public int callbackCount = 0;

    public String smsLog = "";

    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<ClientCallback>();

    public RemoteCallbackList<StatusCallback> statusCallbacks = new RemoteCallbackList<StatusCallback>();

    public RemoteCallbackList<TariffCallback> commandCallbacks = new RemoteCallbackList<TariffCallback>();

    private LocalSkatServiceBinder binder = new LocalSkatServiceBinder();

    public boolean orderPending = false;

    public int adsCount = 0;

    public String balance = "0";
    public int prepaidTime = 0;

    private BonusAccount bonusAccount = null;

    private String pendingBalance = "0";

    public List<String> features = new ArrayList<>();
    public boolean autoAccept = true;
    public boolean bookingUpdated = false;

    public Integer activeOrderId = null;

    public long lastCommandTime = 0L;

    private boolean gpsFixed = false;

    public final SparseArray<ClientSession> regionsById = new SparseArray<ClientSession>();

    public Integer lastOrderId = null;
    public Integer lastProfileId = null;

    public int freeTimeout = 10;

    public Integer confirmMinutes = 1;

    private String[] booleanSettingKeys = { "cfrmStartStop", "cfrmTime", "cfrmOnplace",
            "reserv_dontsend", "order_sendregtime" };

    public boolean busy = false;

    public boolean newRecordProtocol = false;

    private final List<RegionPolygon> regionPolygons = new ArrayList<>();

    private Date lastReservedDate = null;

    private int updateInterval = 60;

    public User currentUser = null;

    private Map<String, String> banReasonMap = new HashMap<String, String>();

    public boolean banned = false;

    public List<Intent> pendingIntents = new ArrayList<Intent>();

    public int activeProfileId = 0;

    public List<Profile> profiles = new ArrayList<Profile>();

    public SparseArray<Profile> profilesById = new SparseArray<Profile>();

    private boolean permissions = false;

    boolean started = false;

    private void connectionFailed(final String reason) throws RemoteException {
        logConnectionEvent("connectionFailed: " + reason);

        connected.set(false);

        // The flag and service state are updated before any reconnect is scheduled, so the delayed
        // task sees the disconnected state.
        setServiceState(1);

        // If we need to get connected?
        if (reconnectEnabled.get()) {
            ServiceHelper.scheduleReconnect(SkatService.this);
            // Have reconnection registered?
            if (reconnectEnabled.get()) {
                logConnectionEvent("connectionFailed(): registering reconnect in "
                        + reconnectDelaySeconds + "s");

            } else {
                logConnectionEvent("connectionFailed(): reconnection is not needed");
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Reconnection may have been switched off while the delayed task was waiting,
                    // so the flag is checked again when it runs.
                    if (!reconnectEnabled.get()) {
                        return;
                    }

                    if (connected.get()) {
                        // skip if we are already connected
                        logDebug("Reconnect attempt aborted: we are connected again!");
                        return;
                    }

                    try {
                        connect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, reconnectDelaySeconds * 1000);
            // Double the delay before the next attempt, capped at 10 minutes
            reconnectDelaySeconds = reconnectDelaySeconds * 2;
            // Worked example: starting from 5 s the waits run 5, 10, 20, 40, 80, 160, 320 s, then
            // 640 is clamped so every later wait is 600 s.
            if (reconnectDelaySeconds > 600)
                reconnectDelaySeconds = 600;
        } else {
            // With reconnection off, any reconnect already registered through ServiceHelper is
            // cancelled.
            ServiceHelper.cancelReconnect(SkatService.this);
        }

        for (ClientCallback item : getActiveListeners()) {
            item.onConnectionLost();
        }

        // Listeners are told about the lost connection before the connection state is reset.
        resetConnectionState();
    }

    private void createGpsTracker() {
        try {
            connection = new GpsTrackerImpl(this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private void createSensorHelper() {
        binder2 = new SensorHelperImpl(this);
    }

    // Starts a broadcast to the registered listeners; the state lock is taken here
    private int beginCallbackBroadcast() {
        stateLock.lock();

        int callbackQueueSize;
        try {
            callbackQueueSize = listeners.beginBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("skat", "Уже идет рассылка");
            resetConnectionState();
            callbackQueueSize = 0;
        }
        return callbackQueueSize;
    }

    /**
     * Returns true only when the whole "regions" file was read and closed. A missing file simply
     * means no regions were saved.
     */
    private boolean loadRegions() {
        synchronized (regionsById) {
            BufferedReader ois = null;

            // The map is emptied before reading, so a failure partway through leaves only the
            // entries parsed before it.
            regionsById.clear();

            try {
                ois = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String s;
                while ((s = ois.readLine()) != null) {
                    // Each line is expected as "id,name". A line with a non-numeric id or no comma
                    // throws and ends the load with false.
                    String[] s1 = s.split(",");
                    regionsById
                            .put(Integer.parseInt(s1[0]), new ClientSession(s1[1]));
                }
                // This true can still become false if closing the file fails, because the return
                // in finally overrides it.
                return true;
            } catch (FileNotFoundException e) {
                Log.i("skat", "Нет сохраненных районов");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("skat", "Ошибка при загрузке районов");
            } finally {
                if (ois != null) {

                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("skat", "Ошбика при закрытии файла районов");
                        return false;
                    }
                }
            }
            return false;
        }
    }

    private void logDebug(String message) {
        Log.d("skat", message);
    }

    private void logConnectionEvent(String message) {
        Log.d("skat", message);
    }

    /**
     * Defers connectionFailed to the handler's thread so that it does not run inside the caller's
     * code path. A RemoteException from it is only printed.
     */
    private void scheduleConnectionFailed(final String reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connectionFailed(reason);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
