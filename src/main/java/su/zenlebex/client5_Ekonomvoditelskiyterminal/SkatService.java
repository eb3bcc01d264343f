/*
 * Runs the driver terminal's background service: it keeps a server link, turns server commands
 * into changes of the current order, taxometer, regions, profiles, settings and stored files, and
 * relays changes to bound clients. onCreate builds storage, location updates, taxometer, order
 * state and connection; the first start wires the command listener and connection callback and
 * calls connect, and the server's SID command makes the session ready and sends catch-up requests.
 * orderState's monitor guards order changes. getActiveListeners takes stateLock and opens a
 * broadcast that finishBroadcasts must close on the same thread. A timer sends location as $GPS
 * and $TRACK lines.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.CipherOutputStream;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.advert.ServiceHelper;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.chat.ChatManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FCMessagingService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FcmServerRegistrar;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.Topics;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Client;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.PriorityLevel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.User;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.GlobalExtraEntity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.record.SelfOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatuses;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.support.ServiceExtension;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ServerCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.Utils;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Key for the rates data. It is set from the first parameter of RTS, or from
     * taxometer.tariffsKey when onCreate loads stored tariffs. Being static, it is shared by every
     * instance of this class in the process.
     */
    static String ratesKey;

    /**
     * Third parameter of REQUEST_SESSION_INIT, parsed as JSON. Its "type" decides which billing
     * callback notifyBillingInfo calls. A later request with fewer than three parameters leaves
     * the previous object in place; clearBillingInfo sets it to null.
     */
    private JSONObject sessionInitJson;

    /**
     * Single AddressLookupTask made in onCreate. onLocationChanged executes it only while its
     * status is PENDING, and an AsyncTask instance can run only once, so the address lookup
     * happens at most once per service instance.
     */
    private AddressLookupTask asyncTask;

    /**
     * Server link made by createConnection in onCreate. It stays null if the constructor throws a
     * NullPointerException; sendCommand checks for null before sending.
     */
    public SkatConnection connection;

    public ServiceExtension extension;

    /**
     * Partial wake lock acquired in onCreate, which keeps the CPU running while the screen is off;
     * onDestroy releases it if it is still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Server version parsed with the semver library from SERVERINFO. It is reset to null before
     * parsing, so a bad or missing version leaves null.
     */
    public Version serverVersion;

    /**
     * System location service; onCreate registers this service for GPS and network updates, and
     * onDestroy removes them.
     */
    private LocationManager locationManager;

    /**
     * Latest fix from any provider other than the network one. It drives checkRegionEntry, the
     * address lookup, $GPS and $TRACK, and is null until the first such fix.
     */
    public Location currentLocation;

    /**
     * Latest network-provider fix. GpsSendTask falls back to it when there is no GPS fix, and
     * getSortedProfiles uses it when currentLocation is null.
     */
    private Location lastLocation;

    /**
     * Timer running GpsSendTask every gps_interval seconds. SETTINGS cancels it and creates a new
     * one, since a cancelled Timer cannot schedule again; onDestroy cancels it.
     */
    private Timer gpsTimer;

    /**
     * Taxometer shared by the order handlers: setCurrentOrder rejects other orders while it runs,
     * GpsSendTask sends $TRACK while it runs, and rates read from the rates files are loaded into
     * it.
     */
    public Taxometer taxometer;

    /**
     * elapsedRealtime of the last non-network fix. A satellite-status event keeps gpsFixed true
     * only while this is under 5000 ms old.
     */
    private long lastGpsFixTime;

    /**
     * Plays the sounds for order, message and count events; it is stopped when a new order is set
     * and when the link fails or drops.
     */
    public SoundPlayer soundPlayer;

    /**
     * Gets the first look at ORDDETAILS and EXCHANGEORDERDETAILS: when intercept returns true, the
     * branch does nothing more. refresh is called on SID and remove when an order is removed.
     */
    public OrderDetailsInterceptor detailsInterceptor;

    /**
     * App database holding orders, self orders and global extras, obtained in onCreate from
     * AppDatabase.getInstance with the application context.
     */
    public AppDatabase database;

    /**
     * Reentrant lock taken in beginCallbackBroadcast and released in finishBroadcasts. Because it
     * is reentrant, nested broadcasts on one thread add holds, and each finishBroadcasts removes
     * one.
     */
    private Lock stateLock;

    public SharedPreferences preferences;

    public boolean enabled;

    /**
     * Holds the current order with its mode, status and countdown, and saves them. Its monitor
     * guards order changes in the command handlers, removeOrderNotify, changeRate, isOrderLocked
     * and setCurrentOrder.
     */
    public OrderState orderState;

    public String statusText;

    /**
     * Geocoder with the English locale, used by AddressLookupTask to find the country code, admin
     * area and locality.
     */
    private Geocoder geocoder;

    /**
     * Raw first parameter of the last EXTRAS command, kept so it can be parsed again with
     * loadExtras.
     */
    private String extrasData;

    // Delayed order times request flag
    protected boolean orderTimesRequested;
    // Delayed rate regions request flag
    protected boolean rateRegionsRequested;
    // Order status before the latest server update
    protected Integer previousOrderStatus;

    /**
     * Receives orders sent by ORDONRUNJSON while the taxometer is active, together with the flag
     * from the command's second parameter.
     */
    public RunOrderOffers runOrderOffers;

    /**
     * Billing token from REQUEST_SESSION_INIT. While it is null, notifyBillingInfo tells no one; a
     * request without parameters sets it to an empty string, which still counts as present.
     */
    private String sessionToken;

    /**
     * Accuracy value sent along with the billing token: 0.0 when the request has no parameters,
     * null after clearBillingInfo.
     */
    private Double gpsAccuracy;

    /**
     * Created while the service object is constructed, so it posts to that thread's looper, which
     * for a service is the main thread. Reconnect attempts, connection callbacks and several
     * toasts run through it.
     */
    public Handler handler = new Handler();

    // Ask for sending region list to server on startup
    public boolean regionsRequested = false;
    // SMS templates request flag
    protected boolean smsTemplatesRequested = false;
    // Rates request flag
    protected boolean ratesRequested = false;
    // Ready for all commands
    protected boolean sessionReady = false;
    /**
     * 11 while an order is set by setCurrentOrder, back to 1 when the last stored order is
     * removed, and restored from orderState.mode in onCreate. The F handler plays the free-order
     * sound only when this is not 11.
     */
    protected int orderMode = 0;

    /**
     * True from onConnected until the next failure or disconnect. A delayed reconnect posted by
     * connectionFailed checks it and does nothing when the link is already up again.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * 1 while connecting or disconnected, 2 after SID on a plain link and 3 after SID on a secure
     * one. onStartCommand handles intents at 2 or more and queues them below that.
     */
    public int connectionState = 0;

    /**
     * Set by connect and cleared by disconnect. connectionFailed, onDisconnected and the KICK
     * branch read it before scheduling a new attempt.
     */
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);

    /**
     * Wait before the next reconnect. connectionFailed doubles it after scheduling, up to 600, and
     * onConnected resets it to 5; the waits run 5, 10, 20, 40, 80, 160, 320, then 600 seconds.
     */
    private int reconnectDelaySeconds = 5;

    /**
     * Reserved-order count from RESORDS. A larger new count plays a sound, and notifyOrderCounts
     * sends the value to listeners.
     */
    public int reservedOrderCount = 0;

    /**
     * Received SMS lines in the form "sender < text", joined with newlines.
     */
    public String smsLog = "";

    /**
     * Bound clients, ChatManager callbacks and raw command callbacks. listeners is read through
     * getActiveListeners and finishBroadcasts; commandCallbacks gets each command that reaches the
     * end of handleCommand.
     */
    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<>();
    public RemoteCallbackList<ChatCallback> chatCallbacks = new RemoteCallbackList<>();
    public RemoteCallbackList<CommandCallback> commandCallbacks = new RemoteCallbackList<>();

    /**
     * Cleared when an order arrives by ORDJSON and when setCurrentOrder takes an order.
     */
    public boolean awaitingOrder = false;

    /**
     * Count from the ADS command, passed to listeners unchanged.
     */
    public int adsCount = 0;

    /**
     * Balance text from BLNC, kept exactly as the server sent it, without parsing.
     */
    public String balance = "0";

    /**
     * Value from PREPAIDTIME, parsed as an int; a non-numeric value throws inside handleCommand
     * and is recorded by onCommand.
     */
    public int prepaidTime = 0;

    /**
     * Created on the first BONUSACCOUNT command and updated in place by later ones.
     */
    private BonusAccount bonusAccount = null;

    private String stateCode = "0";

    /**
     * Feature names from SERVERINFO, cleared before each parse. hasFeature("cmd.dordsjson") picks
     * the JSON form of the self-order report sent at SID.
     */
    public List<String> features = new ArrayList<>();

    public boolean autoAccept = true;

    /**
     * Set true by UPDRESORD; in the old reserved-order protocol RESORD sets it to whether the
     * stored copy was finished or not bound. It is passed to the reserved-order callbacks.
     */
    public boolean bookingUpdated = false;

    /**
     * Reserved order the driver works on. CMPLTOK compares ids against it to choose the reserved
     * flag, and removeOrderNotify clears it when that reserved order is removed.
     */
    public Integer activeOrderId = null;

    public long lastCommandTime = 0L;

    /**
     * Whether GPS has a fix: set by each non-network location and by first-fix and satellite
     * events, cleared when GPS stops. While false, GpsSendTask sends lastLocation instead of
     * currentLocation.
     */
    private boolean gpsFixed = false;

    /**
     * Regions read from the "regions" file by loadRegions, keyed by id. Readers and writers
     * synchronize on the array itself.
     */
    public final SparseArray<RegionInfo> regionsById = new SparseArray<>();

    // Queue position reported by the server: region and place in it
    public Integer queueRegionId = null;
    /**
     * Both are cleared on UNREG, DORD, a failed or closed link, and when setCurrentOrder takes an
     * order; checkRegionEntry sends no $AUTOREG for the region stored here.
     */
    public Integer queuePosition = null;

    /**
     * Minutes for the countdown after the car arrives: ORDST 11 sets 10 × 60 = 600 s by default.
     * It is replaced by the taxometer's value after order details arrive.
     */
    public int arrivalMinutes = 10;

    // At least 1 minute by default
    public Integer confirmMinutes = 1;

    /**
     * SETTINGS stores values for these keys as booleans, true only for "1"; any other key is
     * stored as a string.
     */
    private String[] booleanSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};

    /**
     * From BUSYSTATE; listeners hear about it only when the value changes.
     */
    public boolean busy = false;

    /**
     * True when the "new_resord_protocol" setting is "1". It picks onReservedOrder instead of
     * onReservedOrderOffer in RESORD and ORDCH; read in onCreate and after each SETTINGS.
     */
    public boolean newResordProtocol = false;

    /**
     * Region polygons from POLYGONS. checkRegionEntry and the POLYGONS branch synchronize on the
     * list while reading or replacing it.
     */
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();

    /**
     * Time of the last check for entry into a region polygon (checkRegionEntry).
     */
    private Date lastRegionCheck = null;

    /**
     * Built from USR_CODE, with empty ids turned into null.
     */
    public User currentUser = null;

    /**
     * Ban reasons keyed by the server's key, filled by updateBan and turned into text by
     * getBanReasons; a JSON null value is stored as null.
     */
    private Map<String, String> banDetails = new HashMap<>();

    // Currently being banned
    public boolean banned = false;
    // asklogin: водитель ввёл логин и пароль в этом запуске (setCredentials)
    public boolean credentialsSet = false;

    // Intent queue that arrived prior to connection
    public List<Intent> pendingIntents = new ArrayList<>();

    /**
     * Profile id from PROFILESTATUS or a successful setProfile. -1 means no profile is selected; 0
     * is the start value, for which notifyProfileChanged tells no one.
     */
    public int activeProfileId = 0;

    /**
     * Profiles from the last PROFILESTATUS, in server order; getSortedProfiles returns a copy
     * ordered by distance.
     */
    public List<Profile> profiles = new ArrayList<>();

    /**
     * The same profiles keyed by id, rebuilt together with profiles on each PROFILESTATUS.
     */
    public SparseArray<Profile> profilesById = new SparseArray<>();

    /**
     * After SID, the nearest profile is proposed (proposeProfile) only while this is false and at
     * least one profile is known.
     */
    private boolean profileProposed = false;

    /**
     * Handles the chat.reply and chat.message intents and talks to chatCallbacks.
     */
    public ChatManager chatManager;

    /**
     * Returned from onBind; created in onCreate, before any client can bind.
     */
    private SkatServiceApi.SkatServiceBinder binder;

    public Notifier notifier;

    public boolean acceptorServiceEnabled;

    /**
     * Device id kept under "uuid". A stored "0" means missing, and onCreate then stores a random
     * UUID.
     */
    public String deviceUuid;

    private String gameUrl;

    protected boolean configurationRequested;

    protected Integer externalId;

    public TablePriceCacher tablePriceCacher;

    protected boolean cancelShown = false;
    protected boolean aboutRequested = false;

    /**
     * Minutes of free waiting. It starts from "free_timeout" and then follows the taxometer after
     * applyRate. With 10 minutes and an arrival 130 s ago, setCurrentOrder sets the countdown to
     * 600 − 130 = 470.
     */
    public int freeTimeout = 10;

    /**
     * Its encode result is the first field sent by sendEncodedOptionally and the value returned
     * from it.
     */
    private Sha256Encoder encoder = new Sha256Encoder();

    /**
     * Seconds between region checks: checkRegionEntry runs again only after more than this many
     * whole seconds, unless forced.
     */
    private int updateInterval = 60;

    private boolean permissions = false;

    /**
     * Set by the first onStart, so the listener wiring and the first connect happen once per
     * service instance.
     */
    boolean started = false;

    public boolean autoDispatch;
    /**
     * Mirror of the current order's status, kept equal to orderState's by setOrderStatus;
     * enterWaitingMode reads it.
     */
    protected Integer orderStatus;
    /**
     * Non-null while a connection attempt runs: connect returns early, and the thread clears it
     * when it ends. disconnect interrupts and joins it.
     */
    private Thread connectionThread;

    public Integer displayMode = 1;

    public boolean registered = false;
    public int errorCount = 0;
    public int retryCount = 0;
    public boolean restartRequested = false;

    private Date lastProcessedTime = null;
    private String lastAddress;

    public boolean waybillsOk = true;

    public boolean wakelockEnabled = true;
    private String lastCommand;
    public Integer protocolVersion = 1;

    /**
     * Handles a failed attempt on the handler thread. It marks the link down and the state 1. When
     * reconnecting is wanted it asks ServiceHelper to schedule a reconnect, posts connect after
     * reconnectDelaySeconds and then doubles the delay; otherwise the ServiceHelper reconnect is
     * cancelled.
     */
    private void connectionFailed(final String reason) throws RemoteException {
        logConnectionEvent("connectionFailed: " + reason);

        connected.set(false);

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

            // The delay used here is the value before the doubling below, so the first failure
            // waits 5 s and the second 10 s. When the runnable fires, it gives up if reconnecting
            // was turned off or the link came back meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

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
            // Example: after a wait of 320 s the doubled value 640 is cut to 600, and later waits
            // stay at 600 until onConnected resets it.
            if (reconnectDelaySeconds > 600)
                reconnectDelaySeconds = 600;
        } else {
            ServiceHelper.cancelReconnect(SkatService.this);
        }

        // Runs in both branches, so listeners hear about the loss whether or not a reconnect was
        // scheduled.
        for (ClientCallback item : getActiveListeners()) {
            item.onConnectionLost();
        }

        finishBroadcasts();
    }

    /**
     * Builds the connection; a NullPointerException from its constructor is logged and leaves
     * connection null.
     */
    private void createConnection() {
        try {
            connection = new SkatConnectionImpl(this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private void createBinder() {
        binder = new SkatServiceBinderImpl(this);
    }

    // Starts a broadcast to the registered listeners; the state lock is taken here
    private int beginCallbackBroadcast() {
        // Taken before beginBroadcast and held until the caller's finishBroadcasts, so broadcasts
        // from different threads run one at a time.
        stateLock.lock();

        int callbackQueueSize;
        try {
            // beginBroadcast throws while another broadcast on this list is still open. The catch
            // then closes that one through finishBroadcasts, which also drops one hold of the lock
            // taken above, and reports no listeners so the caller's loop does nothing.
            callbackQueueSize = listeners.beginBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("skat", "Уже идет рассылка");
            finishBroadcasts();
            callbackQueueSize = 0;
        }
        return callbackQueueSize;
    }

    /**
     * Rebuilds regionsById from the private "regions" file, one "id,name" line per region:
     * "7,North" gives id 7 named North. Returns true only when all lines were read. A missing file
     * or bad line returns false; a bad line keeps the regions added before it. A failed close also
     * returns false, since a return in finally replaces the earlier true.
     */
    private boolean loadRegions() {
        synchronized (regionsById) {
            BufferedReader ois = null;

            // Cleared first, so a missing file leaves no regions rather than the old ones.
            regionsById.clear();

            try {
                ois = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String s;
                while ((s = ois.readLine()) != null) {
                    // Only the first two comma parts are used: "3,North,East" gives id 3 named
                    // North. A line without a comma throws and ends the load.
                    String[] s1 = s.split(",");
                    regionsById
                            .put(Integer.parseInt(s1[0]), new RegionInfo(s1[1]));
                }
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
     * Posts connectionFailed to the handler so it runs on the handler's thread, not on the
     * connection thread that found the failure; its RemoteException is only logged.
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

    /**
     * Installs the command handler on the connection, so connection must already exist; onStart
     * calls this before connect.
     */
    private void registerCommandListener() {
        // handleCommand tests the command name against each branch in turn; branches are
        // independent ifs, so one name matches one branch. Afterwards the command is passed to
        // commandCallbacks, but a branch that returns early skips that step. Parameters are read
        // by position from getParams, and a missing position or bad number throws out to
        // onCommand, which records it.
        CommandListener listener = new CommandListener() {
            // Handles every command pushed by the server
            @SuppressLint("StringFormatInvalid")
            private void handleCommand(SkatCommand command) throws RemoteException, JSONException {
                // SERVERINFO carries JSON with "version" and a "features" array. Version and
                // features are reset first, so a JSON error leaves no version and no features.
                if (command.is("SERVERINFO")) {
                    SkatService.this.serverVersion = null;
                    SkatService.this.features.clear();
                    try {
                        JSONObject object = new JSONObject(command.getParams().get(0));
                        SkatService.this.serverVersion = Version.valueOf(object.getString("version"));
                        JSONArray jsonArray = object.getJSONArray("features");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            SkatService.this.features.add(jsonArray.getString(i1));
                        }
                    } catch (JSONException e1) {
                        Log.e("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    }
                }
                // PROFILESTATUS JSON has "active" and "available", an array of profiles. The list
                // and map are rebuilt, then listeners get the active name and whether there is
                // more than one profile to choose from.
                if (command.is("PROFILESTATUS")) {
                    String s = command.getParams().get(0);
                    try {
                        JSONObject object = new JSONObject(s);
                        // optInt gives -1 when "active" is missing or not a number.
                        SkatService.this.activeProfileId = object.optInt("active", -1);
                        JSONArray jsonArray = object.getJSONArray("available");
                        List<Profile> list = new ArrayList<>();
                        SkatService.this.profilesById.clear();
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            Profile profile = new Profile(jsonArray.getJSONObject(i1));
                            list.add(profile);
                            SkatService.this.profilesById.put(profile.getId(), profile);
                        }
                        SkatService.this.profiles = list;
                        int activeId = SkatService.this.activeProfileId;
                        // Id -1 gives the unselected text; any other id is looked up in the map
                        // just filled.
                        String profileName = activeId == -1
                                ? SkatService.this.getString(R.string.profile_unselected)
                                : SkatService.this.profilesById.get(activeId).getName();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onProfileChanged(profileName, SkatService.this.profiles.size() > 1);
                        }
                        SkatService.this.finishBroadcasts();
                    } catch (JSONException e1) {
                        Log.e("skat", "Unable to retrieve profile data");
                    }
                }
                // SID starts the session: it saves the session id under "sid", sets the state,
                // registers an unsent driver order, marks the session ready, sends requests for
                // data missing at start-up and a fixed set of refresh requests, resends the
                // current order's status and rate, reports unregistered self orders, proposes a
                // profile and replays queued intents.
                if (command.is("SID")) {
                    SkatService.this.connection.onSessionStarted();
                    // connection.onSessionStarted runs first; then the state that onStartCommand
                    // checks becomes 3 on a secure link or 2 otherwise.
                    SkatService.this.setServiceState(SkatService.this.connection.isSecure() ? 3 : 2);
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    editor.putString("sid", command.getParams().get(0));
                    editor.apply();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onConnectionStateChanged(SkatService.this.connectionState);
                    }
                    SkatService.this.finishBroadcasts();
                    // Under the order lock, so the current order cannot be replaced while it is
                    // checked and reported.
                    synchronized (SkatService.this.orderState) {
                        if (SkatService.this.hasActiveOrder()) {
                            Order current = SkatService.this.orderState.current;
                            // A driver-made order not yet sent to the server is registered now
                            if (current.isDriverOrder() && !current.isDriverOrderSent()) {
                                // The driver order goes out with only its tariff id: rate id 5
                                // gives $DORD;{"attributes":{"tariff":{"id":5}}}, and a null id
                                // prints null.
                                SkatService.this.sendCommand("$DORD;"
                                        + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        SkatService.this.taxometer.getRateId()));
                            }
                        }
                    }
                    // Set before the requests below; nothing in this class resets it.
                    SkatService.this.sessionReady = true;
                    // These flags are set where local data is missing: onCreate sets
                    // ratesRequested when tariffs fail to load and rateRegionsRequested when rate
                    // regions fail to load.
                    if (SkatService.this.regionsRequested) {
                        Log.d("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        SkatService.this.sendCommand("$GETRGNS");
                    }
                    if (SkatService.this.smsTemplatesRequested) {
                        Log.d("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
                        SkatService.this.sendCommand("$GETSMSTMPLTS");
                    }
                    if (SkatService.this.ratesRequested) {
                        Log.d("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
                        SkatService.this.sendCommand("$GETRTS");
                    }
                    if (SkatService.this.orderTimesRequested) {
                        SkatService.this.sendCommand("$GETORDERTIMES");
                    }
                    if (SkatService.this.rateRegionsRequested) {
                        SkatService.this.sendCommand("$GETRATEREGIONS");
                    }
                    // An empty ping_timeout means no settings were stored yet, so they are
                    // requested; otherwise no settings request is sent here.
                    if (SkatService.this.preferences.getString("ping_timeout", "").equals("")) {
                        SkatService.this.sendCommand("$GETSETTINGS");
                    }
                    // Requests sent on each session start: regions, balance, ads count, bonus
                    // account, busy state, prepaid date and extras.
                    SkatService.this.sendCommand("$RGNS");
                    SkatService.this.sendCommand("$BLNC");
                    SkatService.this.sendCommand("$GETADS");
                    SkatService.this.sendCommand("$BONUSACCOUNT");
                    SkatService.this.sendCommand("$GETBUSYSTATE");
                    SkatService.this.sendCommand("$GETPREPAIDDATE");
                    SkatService.this.sendCommand("$GETEXTRAS");
                    // Polygons are requested through connection.send directly rather than
                    // sendCommand.
                    SkatService.this.connection.send("$GETPOLYGONS");
                    SkatService.this.detailsInterceptor.refresh();
                    // A saved order has its server status requested; the ORDSTATUS reply
                    // reconciles it with the local one.
                    Integer orderId = SkatService.this.orderState.getOrderId();
                    if (orderId != null) {
                        SkatService.this.sendCommand("$GETORDSTATUS;" + orderId);
                        // A locally changed rate is sent again when the taxometer is active and
                        // the rate is changeable and not fixed: order 42 with rate 3 gives
                        // $CHRATE;42;3.
                        if (SkatService.this.taxometer.isActive() && !SkatService.this.taxometer.getRate().isFixed()
                                && SkatService.this.taxometer.getRate().isChangeable()) {
                            SkatService.this.sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderId,
                                    SkatService.this.taxometer.getRateId()));
                        }
                    }
                    // Self orders not yet registered are reported in one command; DORDSOK later
                    // deletes them from the database.
                    List<SelfOrder> list = SkatService.this.database.orders.findUnregisteredSelfOrders();
                    Log.d("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + list.size());
                    if (list.size() > 0) {
                        List<String> parts = new ArrayList<>();
                        // With the "cmd.dordsjson" feature they go as a JSON array; otherwise in
                        // the pipe format below.
                        if (SkatService.this.hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();
                                for (SelfOrder selfOrder : list) {
                                    JSONObject attributes = new JSONObject();
                                    attributes.put("fare", selfOrder.meter.fare);
                                    attributes.put("distance", selfOrder.distance);
                                    if (selfOrder.meter.tariffId != null) {
                                        JSONObject tariff = new JSONObject();
                                        tariff.put("id", selfOrder.meter.tariffId);
                                        attributes.put("tariff", tariff);
                                    }
                                    // Each item looks like
                                    // {"attributes":{"fare":…,"distance":…,"tariff":{"id":…},"time":{"standing":…,"registered":…}}};
                                    // tariff appears only when the meter has a tariff id.
                                    JSONObject time = new JSONObject();
                                    time.put("standing", selfOrder.standingTime);
                                    time.put("registered", Utils.formatDate(selfOrder.registeredAt));
                                    attributes.put("time", time);
                                    JSONObject item = new JSONObject();
                                    item.put("attributes", attributes);
                                    array.put(item);
                                }
                                SkatService.this.sendCommand("$DORDSJSON;" + array.toString());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Log.d("skat",
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
                            }
                        } else {
                            for (SelfOrder selfOrder : list) {
                                // Fields: registration time in epoch seconds, fare with two
                                // decimals in English locale, distance and standing time as
                                // integers. Fare 150.5, distance 12 and standing 3 registered at
                                // second T give "T|150.50|12|3"; items are joined with ';' after
                                // $DORDS;.
                                parts.add(String.format(Locale.ENGLISH, "%s|%.2f|%d|%d",
                                        selfOrder.registeredAt.getTime() / 1000L,
                                        selfOrder.meter.fare, selfOrder.distance, selfOrder.standingTime));
                            }
                            SkatService.this.sendCommand("$DORDS;" + Joiner.on(';').join(parts));
                        }
                    }
                    // A profile is proposed (the nearest, see proposeProfile) once per service run,
                    // and only when the server has reported profiles.
                    if (!SkatService.this.profileProposed && SkatService.this.profiles.size() > 0) {
                        // proposeProfile may leave profileProposed false when no listener is
                        // bound, so a later SID or notifyProfileChanged tries again.
                        SkatService.this.proposeProfile();
                    }
                    // Intents queued by onStartCommand before the session was ready are handled
                    // here once, then the queue is emptied.
                    if (SkatService.this.pendingIntents != null && SkatService.this.pendingIntents.size() > 0) {
                        for (Intent intent : SkatService.this.pendingIntents) {
                            SkatService.this.handleIntent(intent);
                        }
                        SkatService.this.pendingIntents.clear();
                    }
                }
                // KICK closes the link and reconnects at once when reconnecting is enabled; a
                // SkatException from reconnect is only logged.
                if (command.is("KICK")) {
                    Log.d("skat",
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");
                    SkatService.this.connection.disconnect();
                    if (SkatService.this.reconnectEnabled.get()) {
                        try {
                            SkatService.this.connection.reconnect();
                        } catch (SkatException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        Log.d("skat", "Connection is not required");
                    }
                }
                // A non-numeric value throws before listeners are told.
                if (command.is("PREPAIDTIME")) {
                    SkatService.this.prepaidTime = Integer.parseInt(command.getParams().get(0));
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onPrepaidTimeChanged(SkatService.this.prepaidTime);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // Token and accuracy are reset first, so a request without parameters leaves an
                // empty token and 0.0 accuracy. notifyBillingInfo runs in every case.
                if (command.is("REQUEST_SESSION_INIT")) {
                    // When parameters exist, the first two are read as token and accuracy; a
                    // third, if present, is parsed as the session JSON. A request with fewer than
                    // three keeps the previous sessionInitJson.
                    SkatService.this.sessionToken = "";
                    SkatService.this.gpsAccuracy = 0.0;
                    if (command.getParams().size() > 0) {
                        SkatService.this.sessionToken = command.getParams().get(0);
                        SkatService.this.gpsAccuracy = Double.valueOf(command.getParams().get(1));
                    }
                    // A JSON error also keeps the previous sessionInitJson, and notifyBillingInfo
                    // still runs with it.
                    if (command.getParams().size() > 2) {
                        String json = command.getParams().get(2);
                        try {
                            SkatService.this.sessionInitJson = new JSONObject(json);
                        } catch (JSONException e1) {
                            Log.e("skat", "Unable to retrieve profile data");
                        }
                    }
                    SkatService.this.notifyBillingInfo();
                }
                // EXTRAS: the raw JSON is kept in extrasData and loaded into the global extras
                // table; listeners get the list read back from the database, with formula prices
                // already computed by loadExtras.
                if (command.is("EXTRAS")) {
                    Log.d("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
                    SkatService.this.extrasData = command.getParams().get(0);
                    SkatService.this.loadExtras(SkatService.this.extrasData);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onExtrasChanged(SkatService.this.getAllExtras());
                    }
                    SkatService.this.finishBroadcasts();
                }
                // POLYGONS: the list is replaced under its lock, listeners receive it, and
                // checkRegionEntry(false) may send $AUTOREG. A null parameter returns before any
                // of this and skips the command callbacks.
                if (command.is("POLYGONS")) {
                    Log.d("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                    String s = command.getParams().get(0);
                    if (s == null) {
                        return;
                    }
                    try {
                        JSONArray array = new JSONArray(s);
                        // Cleared before parsing, so a JSON error partway keeps only the polygons
                        // parsed before it.
                        synchronized (SkatService.this.regionPolygons) {
                            SkatService.this.regionPolygons.clear();
                            for (int i1 = 0; i1 < array.length(); i1++) {
                                SkatService.this.regionPolygons.add(new RegionPolygon(array.getJSONObject(i1)));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onPolygonsChanged(SkatService.this.regionPolygons);
                    }
                    SkatService.this.finishBroadcasts();
                    SkatService.this.checkRegionEntry(false);
                }
                // BINDOK marks a stored order as bound and saves it.
                if (command.is("BINDOK")) {
                    Log.d("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null) {
                        order.setBound(true);
                        SkatService.this.database.orders.save(order.data);
                    }
                    // Counts are broadcast even when the order is not stored.
                    SkatService.this.notifyOrderCounts();
                }
                // BUSYSTATE: "0" means free and any other text busy.
                if (command.is("BUSYSTATE")) {
                    boolean isBusy = !command.getParams().get(0).equals("0");
                    if (SkatService.this.busy != isBusy) {
                        SkatService.this.busy = isBusy;
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onBusyStateChanged(SkatService.this.busy);
                        }
                        SkatService.this.finishBroadcasts();
                    }
                }
                // Writes the region list to the private "regions" file, replacing the old one.
                if (command.is("RGNSLST")) {
                    // An error partway leaves a partly written file, which is still reloaded
                    // below.
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("regions", MODE_PRIVATE));
                        for (int i1 = 0; i1 < command.getParams().size(); i1++) {
                            String s;
                            // Lines without an id get their position as id
                            if (command.getParams().get(i1).contains(",")) {
                                s = String.format("%s\n", command.getParams().get(i1));
                            } else {
                                // Example: parameters "North" and "5,South" are written as
                                // "1,North" and "5,South".
                                s = String.format("%s,%s\n", i1 + 1, command.getParams().get(i1));
                            }
                            Log.d("skat", "write line " + s);
                            stream.write(s.getBytes("UTF-8"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    // Regions are reloaded from the file just written, then the taxometer's rate
                    // regions, before listeners hear onRegionsChanged.
                    SkatService.this.loadRegions();
                    SkatService.this.taxometer.rateRegions.reload();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRegionsChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // ORDONRUNJSON: an order offered while driving. It is saved and offered only when
                // the taxometer is active; otherwise it is dropped without a reply.
                if (command.is("ORDONRUNJSON")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    try {
                        Order order = new Order(command.getParams().get(0));
                        // The offer flag is true only when a second parameter equals "1".
                        boolean flag = command.getParams().size() > 1 ? command.getParams().get(1).equals("1") : false;
                        if (SkatService.this.taxometer.isActive()) {
                            Log.d("skat",
                                    "\u0417\u0430\u043f\u0443\u0449\u0435\u043d \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e \u0438 \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u043c \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                            SkatService.this.database.orders.save(order.data);
                            SkatService.this.runOrderOffers.offer(order, flag);
                        }
                    } catch (Exception e1) {
                        Log.e("skat",
                                "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    }
                }
                // ORDJSON: a new order. It is rejected with $RJCT;id;BUSY when an active order
                // exists that is not in progress, or that has another id, so an active order not
                // yet in progress causes a reject even for the same id. It is accepted when no
                // order is active, or when the same order is already in progress.
                if (command.is("ORDJSON")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");
                    SkatService.this.awaitingOrder = false;
                    synchronized (SkatService.this.orderState) {
                        Order order = new Order(command.getParams().get(0));
                        if (SkatService.this.hasActiveOrder()
                                && (!SkatService.this.orderState.current.isInProgress()
                                || !order.getId().equals(SkatService.this.orderState.current.getId()))) {
                            Log.d("skat", "Order is active. Ignoring");
                            SkatService.this.sendCommand(String.format("$RJCT;%s;BUSY", order.getId()));
                            // The driver is told only when the active order is in progress; the
                            // notice names both order ids.
                            if (SkatService.this.orderState.current.isInProgress()) {
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    try {
                                        listener.onNotice(String.format(SkatService.this.getString(R.string.already_on_order),
                                                order.getId(), SkatService.this.orderState.current.getId()));
                                    } catch (RemoteException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                SkatService.this.finishBroadcasts();
                            }
                        } else {
                            // Accepting clears the old state, stores the order and makes it
                            // current; setCurrentOrder then sends $RCV for it.
                            SkatService.this.orderState.clear();
                            SkatService.this.database.orders.save(order.data);
                            SkatService.this.setCurrentOrder(order);
                        }
                    }
                }
                // ORDCH: the server's changed copy replaces a stored order. Orders that are not
                // stored are ignored.
                if (command.is("ORDCH")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Log.d("skat",
                            String.format("\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435",
                            integer));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null) {
                        Order changed = new Order(command.getParams().get(1));
                        // Keep the local state the server does not send
                        changed.setBound(order.isBound());
                        // The copied fields are the bound flag, the status and the confirmed,
                        // notified and arrived times.
                        changed.setStatus(order.getStatus());
                        changed.setConfirmedAt(order.getConfirmedAt());
                        changed.setNotifiedAt(order.getNotifiedAt());
                        changed.setArrivedAt(order.getArrivedAt());
                        // When the client has a phone, the note becomes the formatted phone text,
                        // a space and then the comment.
                        if (changed.hasClient() && changed.getClient().hasPhone()) {
                            changed.setNote(String.format("%s %s",
                                    String.format(SkatService.this.getString(R.string.phone_number),
                                    changed.getClient().getPhone()), changed.getComment()));
                        }
                        // A fixed, changeable rate gets as its standing rate the taxometer's rate
                        // with the same id.
                        if (changed.hasRate() && changed.getRate().isChangeable() && changed.getRate().isFixed()) {
                            changed.getRate().setStandingRate(SkatService.this.taxometer.findRate(changed.getRate().getId()));
                        }
                        SkatService.this.database.orders.save(changed.data);
                        // Only the current order updates the taxometer and the order state and
                        // plays the change sound; other orders are just saved.
                        synchronized (SkatService.this.orderState) {
                            if (SkatService.this.orderState.current != null
                                    && changed.getId().equals(SkatService.this.orderState.current.getId())) {
                                SkatService.this.taxometer.setOrder(changed);
                                SkatService.this.orderState.update(changed);
                                if (changed.hasRate()) {
                                    SkatService.this.taxometer.setRate(changed.getRate());
                                }
                                if (changed.hasFixedCost()) {
                                    SkatService.this.taxometer.setFixedCost(changed.getFixedCost());
                                }
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderChanged(changed);
                                }
                                SkatService.this.finishBroadcasts();
                                SkatService.this.soundPlayer.play(R.raw.change);
                            }
                        }
                        // Reserved orders are announced by protocol: onReservedOrder in the new
                        // one, onReservedOrderOffer with false in the old one. These loops have no
                        // finishBroadcasts of their own; onCommand's finally calls it after
                        // handleCommand.
                        if (changed.isReserved()) {
                            if (SkatService.this.newResordProtocol) {
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onReservedOrder(changed);
                                }
                            } else {
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onReservedOrderOffer(changed, false);
                                }
                            }
                        }
                    }
                }
                // EXCHANGEORDERDETAILS: JSON details with "orderId". The current order is updated
                // in place when the id matches, otherwise the stored copy is; unknown ids are
                // reported to Crashlytics.
                if (command.is("EXCHANGEORDERDETAILS")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
                    // When the interceptor takes the details, nothing below runs, but the command
                    // callbacks still get the command.
                    if (!SkatService.this.detailsInterceptor.intercept(command.getParams().get(0))) {
                        synchronized (SkatService.this.orderState) {
                            try {
                                JSONObject object = new JSONObject(command.getParams().get(0));
                                Order order;
                                if (SkatService.this.hasActiveOrder()
                                        && SkatService.this.orderState.current.getId().equals(object.getInt("orderId"))) {
                                    order = SkatService.this.orderState.current;
                                } else {
                                    order = null;
                                }
                                if (order == null) {
                                    order = SkatService.this.database.orders.findOrder(object.getInt("orderId"));
                                }
                                if (order != null) {
                                    order.update(object);
                                    if (order.hasClient() && order.getClient().hasPhone()) {
                                        order.setNote(String.format("%s %s",
                                                String.format(SkatService.this.getString(R.string.phone_number),
                                                order.getClient().getPhone()), order.getComment()));
                                    }
                                    // With another order active, the update is only saved and the
                                    // method returns, skipping the listeners and the command
                                    // callbacks.
                                    if (SkatService.this.hasActiveOrder()) {
                                        if (!SkatService.this.orderState.current.getId().equals(order.getId())) {
                                            SkatService.this.database.orders.save(order.data);
                                            return;
                                        }
                                        // Status 10 starts the countdown without setting it; 3 and
                                        // 11 set it from the rate's arrival minutes, 7 minutes
                                        // giving 420 s, and only 11 starts it.
                                        if (order.getStatus().intValue() == 10) {
                                            SkatService.this.orderState.startCountdown();
                                        }
                                        if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                            SkatService.this.orderState.setCountdown(order.getRate().getArrivalMinutes() * 60);
                                            if (order.getStatus().intValue() == 11) {
                                                SkatService.this.orderState.startCountdown();
                                            }
                                        }
                                    } else {
                                        // With no active order, this order becomes current with
                                        // notSend true, so no $RCV is sent.
                                        SkatService.this.setCurrentOrder(order, true);
                                    }
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onOrderDetails(order);
                                    }
                                    SkatService.this.finishBroadcasts();
                                    // The state is saved after listeners see the details; then
                                    // arrivalMinutes is read back from the taxometer and
                                    // broadcast.
                                    SkatService.this.orderState.save();
                                    SkatService.this.arrivalMinutes = SkatService.this.taxometer.getArrivalMinutes();
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onArrivalTimeChanged(SkatService.this.arrivalMinutes);
                                    }
                                    SkatService.this.finishBroadcasts();
                                } else {
                                    FirebaseCrashlytics.getInstance()
                                            .recordException(new Exception(String.format(Locale.ENGLISH,
                                            "Receiving invalid exchange booking %d",
                                            object.getInt("orderId"))));
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // ORDDETAILS: positional details. Positions: 1 rate name, 2–3 pickup address and
                // district, 4–5 destination address and district, 6 phone, 7 note, 8–11
                // coordinates, 12 noncash, 13 extra info, 14 standing rate id, 15–16 place
                // comments, 17–19 markups, 20 extras JSON, 21 status, 22 countdown minutes.
                if (command.is("ORDDETAILS")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    // Here the interceptor is given only the order id text.
                    if (!SkatService.this.detailsInterceptor.intercept(command.getParams().get(0))) {
                        synchronized (SkatService.this.orderState) {
                            Order order;
                            if (SkatService.this.hasActiveOrder() && SkatService.this.orderState.current.getId().equals(integer)) {
                                order = SkatService.this.orderState.current;
                            } else {
                                order = null;
                            }
                            if (order == null) {
                                order = SkatService.this.database.orders.findOrder(integer);
                            }
                            if (order != null) {
                                Log.d("skat",
                                        "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: "
                                        + command.getParams().size());
                                // With fewer than seven parameters the phone becomes empty, and
                                // with fewer than eight the note does, replacing earlier values.
                                String note = "";
                                String phone = "";
                                String rateName = command.getParams().get(1);
                                if (command.getParams().size() > 6) {
                                    phone = command.getParams().get(6);
                                }
                                order.setNote(command.getParams().size() > 7 ? command.getParams().get(7) : note);
                                Client client = order.getClient();
                                if (client == null) {
                                    client = new Client();
                                }
                                client.setPhone(phone);
                                order.setClient(client);
                                Place source = order.getSource();
                                if (source == null) {
                                    source = new Place();
                                }
                                source.setAddress(command.getParams().get(2));
                                source.setDistrict(command.getParams().get(3));
                                Place destination = order.getDestination();
                                if (destination == null) {
                                    destination = new Place();
                                }
                                destination.setAddress(command.getParams().get(4));
                                destination.setDistrict(command.getParams().get(5));
                                // Missing coordinates are set to 0.0 rather than left null.
                                if (command.getParams().size() > 8) {
                                    source.setLat(Double.parseDouble(command.getParams().get(8)));
                                    source.setLon(Double.parseDouble(command.getParams().get(9)));
                                } else {
                                    source.setLat(0.0);
                                    source.setLon(0.0);
                                }
                                if (command.getParams().size() > 10) {
                                    destination.setLat(Double.parseDouble(command.getParams().get(10)));
                                    destination.setLon(Double.parseDouble(command.getParams().get(11)));
                                } else {
                                    destination.setLat(0.0);
                                    destination.setLon(0.0);
                                }
                                if (command.getParams().size() > 12) {
                                    order.setNoncash(Boolean.parseBoolean(command.getParams().get(12)));
                                }
                                if (command.getParams().size() > 13) {
                                    order.setExtraInfo(command.getParams().get(13));
                                }
                                if (command.getParams().size() > 15) {
                                    source.setComment(command.getParams().get(15));
                                }
                                if (command.getParams().size() > 16) {
                                    destination.setComment(command.getParams().get(16));
                                }
                                // Markups come either as a percentage ("10%") or as an amount
                                if (command.getParams().size() > 17
                                        && !Utils.isEmpty(command.getParams().get(17))) {
                                    // A trailing % is cut off before parsing: "12.5%" gives markup
                                    // 12.5 with the percent flag, "50" gives 50 without it. Text
                                    // that is not a number throws out of handleCommand.
                                    if (command.getParams().get(17).endsWith("%")) {
                                        source.setMarkupPercent(true);
                                        source.setMarkup(new BigDecimal(command.getParams().get(17)
                                                .substring(0, command.getParams().get(17).length() - 1)));
                                    } else {
                                        source.setMarkupPercent(false);
                                        source.setMarkup(new BigDecimal(command.getParams().get(17)));
                                    }
                                }
                                if (command.getParams().size() > 18
                                        && !Utils.isEmpty(command.getParams().get(18))) {
                                    if (command.getParams().get(18).endsWith("%")) {
                                        destination.setMarkupPercent(true);
                                        destination.setMarkup(new BigDecimal(command.getParams().get(18)
                                                .substring(0, command.getParams().get(18).length() - 1)));
                                    } else {
                                        destination.setMarkupPercent(false);
                                        destination.setMarkup(new BigDecimal(command.getParams().get(18)));
                                    }
                                }
                                if (command.getParams().size() > 19
                                        && !Utils.isEmpty(command.getParams().get(19))) {
                                    if (command.getParams().get(19).endsWith("%")) {
                                        order.setMarkupPercent(true);
                                        order.setMarkup(new BigDecimal(command.getParams().get(19)
                                                .substring(0, command.getParams().get(19).length() - 1)));
                                    } else {
                                        order.setMarkupPercent(false);
                                        order.setMarkup(new BigDecimal(command.getParams().get(19)));
                                    }
                                }
                                // Extras are cleared before the JSON is parsed, so bad JSON leaves
                                // only the extras read before the error. An extra with a rate id
                                // but no rate gets the taxometer's rate with that id.
                                if (command.getParams().size() > 20
                                        && !Utils.isEmpty(command.getParams().get(20))) {
                                    try {
                                        order.clearExtras();
                                        JSONArray array = new JSONArray(command.getParams().get(20));
                                        for (int i2 = 0; i2 < array.length(); i2++) {
                                            JSONObject jsonObject = array.getJSONObject(i2);
                                            OrderExtra extra = new OrderExtra(jsonObject);
                                            if (extra.getRateId() != null && extra.getRate() == null) {
                                                extra.setRate(SkatService.this.taxometer.findRate(extra.getRateId()));
                                            }
                                            order.addExtra(extra);
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                order.setSource(source);
                                order.setDestination(destination);
                                // The order keeps a rate it already has; otherwise the rate is
                                // looked up by name, and failing that an empty Rate is used. The
                                // name from parameter 1 is stored either way.
                                Rate rate = order.getRate();
                                if (rate == null) {
                                    rate = SkatService.this.taxometer.findRateByName(rateName);
                                }
                                if (rate == null) {
                                    rate = new Rate();
                                }
                                order.setRate(rate);
                                order.setRateName(rateName);
                                Log.d("skat",
                                        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");
                                // Status comes from parameter 21 only when the order has none yet;
                                // any status other than 1 or 5 also marks it bound.
                                if (order.getStatus() == null && command.getParams().size() > 21
                                        && !Utils.isEmpty(command.getParams().get(21))) {
                                    int status = Integer.parseInt(command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setBound(true);
                                    }
                                }
                                // Details for an order other than the active one are only saved;
                                // the return skips the listeners and the command callbacks.
                                if (SkatService.this.hasActiveOrder()) {
                                    if (!SkatService.this.orderState.current.getId().equals(integer)) {
                                        SkatService.this.database.orders.save(order.data);
                                        return;
                                    }
                                } else {
                                    // Without an active order, statuses 2 and 10 take their
                                    // countdown from parameter 22 in minutes, "5" giving 300 s,
                                    // and only 10 starts it; 3 and 11 use the rate's arrival
                                    // minutes, and only 11 starts.
                                    if ((order.getStatus().intValue() == 2 || order.getStatus().intValue() == 10)
                                            && command.getParams().size() > 22
                                            && !Utils.isEmpty(command.getParams().get(22))) {
                                        SkatService.this.orderState.setCountdown(Integer.parseInt(command.getParams().get(22)) * 60);
                                        if (order.getStatus().intValue() == 10) {
                                            SkatService.this.orderState.startCountdown();
                                        }
                                    }
                                    if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                        SkatService.this.orderState.setCountdown(order.getRate().getArrivalMinutes() * 60);
                                        if (order.getStatus().intValue() == 11) {
                                            SkatService.this.orderState.startCountdown();
                                        }
                                    }
                                    // notSend is true, so no $RCV is sent for an order that
                                    // arrives with details.
                                    SkatService.this.setCurrentOrder(order, true);
                                }
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderDetails(order);
                                }
                                SkatService.this.finishBroadcasts();
                                Log.d("skat",
                                        "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
                                // A fixed rate goes to the taxometer even while it is active; its
                                // standing rate from parameter 14 is looked up only when the
                                // taxometer is idle, and a failure there is logged without
                                // stopping the rest.
                                if (rate.isFixed()) {
                                    try {
                                        if (command.getParams().size() > 14) {
                                            int standingRateId = Integer.parseInt(command.getParams().get(14));
                                            Log.d("skat",
                                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
                                            if (!SkatService.this.taxometer.isActive()) {
                                                rate.setStandingRate(SkatService.this.taxometer.findRate(standingRateId));
                                            }
                                        }
                                    } catch (Exception e1) {
                                        Log.e("skat",
                                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0442\u0430\u0440\u0438\u0444\u0430 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
                                        e1.printStackTrace();
                                    }
                                    Log.d("skat",
                                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438 "
                                            + rate.getFixedPrice());
                                    SkatService.this.taxometer.setRate(rate);
                                } else if (!SkatService.this.taxometer.isActive()) {
                                    // A rate that is not fixed is loaded by id only while the
                                    // taxometer is idle; an active taxometer keeps its rate.
                                    SkatService.this.taxometer.loadRate(rate.getId(), true);
                                } else {
                                    Log.d("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }
                                // arrivalMinutes is read from the taxometer after its rate was
                                // settled above.
                                SkatService.this.orderState.save();
                                SkatService.this.arrivalMinutes = SkatService.this.taxometer.getArrivalMinutes();
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onArrivalTimeChanged(SkatService.this.arrivalMinutes);
                                }
                                SkatService.this.finishBroadcasts();
                            } else {
                                FirebaseCrashlytics.getInstance()
                                        .recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Receiving invalid booking %d", integer)));
                            }
                        }
                    }
                }
                // ORDPAY: payment for a noncash order. Listeners get status 100, a toast is posted
                // to the main looper, and the order is completed; payment for any other order is
                // only logged.
                if (command.is("ORDPAY")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null && order.isNoncash()) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderStatusChanged(100);
                        }
                        SkatService.this.finishBroadcasts();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SkatService.this.getApplicationContext(),
                                        SkatService.this.getString(R.string.payment_received),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        // completeOrder removes the order with status 100 without a second status
                        // broadcast.
                        SkatService.this.completeOrder(order.getId(), order.isReserved(), 100);
                    } else {
                        Log.d("skat", String.format("Order with id = %s is not noncash", integer));
                    }
                }
                // CFRM: the server confirms an order. Parameter 1, when present, updates
                // confirmMinutes even if the order is not the current one.
                if (command.is("CFRM")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        SkatService.this.confirmMinutes = Integer.valueOf(command.getParams().get(1));
                    }
                    if (SkatService.this.hasActiveOrder() && integer.equals(SkatService.this.orderState.current.getId())) {
                        // Status becomes 2 unless it is already 10; a countdown of confirmMinutes
                        // × 60 is set, 3 giving 180 s, and it starts at once only for status 10.
                        if (SkatService.this.orderState.current.getStatus().intValue() != 10) {
                            SkatService.this.orderState.setStatus(2);
                        }
                        SkatService.this.orderState.setConfirmed(true);
                        SkatService.this.orderState.setCountdown(SkatService.this.confirmMinutes.intValue() * 60);
                        SkatService.this.orderState.waitingConfirm = false;
                        if (SkatService.this.orderState.current.getStatus().intValue() == 10) {
                            SkatService.this.orderState.startCountdown();
                        }
                        SkatService.this.orderState.save();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderConfirmed(SkatService.this.confirmMinutes);
                        }
                        SkatService.this.finishBroadcasts();
                    }
                }
                // ORDST: a status change for a stored, unfinished order. Unknown or finished
                // orders are only logged.
                if (command.is("ORDST")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null && !order.isFinished()) {
                        // Shared field; ORDSTATUS also writes it, from the current order's status.
                        SkatService.this.previousOrderStatus = order.getStatus();
                        synchronized (SkatService.this.orderState) {
                            if (SkatService.this.hasActiveOrder() && integer.equals(SkatService.this.orderState.current.getId())) {
                                Integer previous = SkatService.this.previousOrderStatus;
                                // A repeat of the same status returns early and skips the command
                                // callbacks.
                                if (previous != null && previous.equals(newStatus)) {
                                    Log.d("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }
                                Log.d("skat", "Updating order status");
                                // 10 and 11 are ignored after status 4. 11 records the arrival
                                // time and restarts the countdown at arrivalMinutes × 60, 600 s by
                                // default; 10 records the notify time. Both start the countdown
                                // and play the confirm sound.
                                if (newStatus.intValue() == 10 || newStatus.intValue() == 11) {
                                    if (SkatService.this.previousOrderStatus.intValue() == 4) {
                                        return;
                                    }
                                    if (newStatus.intValue() == 11) {
                                        order.setArrivedAt(new Date());
                                        SkatService.this.orderState.setCountdown(SkatService.this.arrivalMinutes * 60);
                                        SkatService.this.orderState.restartTimer();
                                    }
                                    if (newStatus.intValue() == 10) {
                                        order.setNotifiedAt(new Date());
                                    }
                                    SkatService.this.orderState.startCountdown();
                                    SkatService.this.soundPlayer.play(R.raw.confirm);
                                }
                                // The status reaches the mirror and orderState before the final
                                // check below.
                                SkatService.this.setOrderStatus(newStatus);
                                // A final status cancels the order with its sound and removal,
                                // then returns without saving or broadcasting the status.
                                if (OrderStatuses.isFinal(newStatus)) {
                                    SkatService.this.cancelOrder(order.getId(), order.isReserved(), newStatus);
                                    return;
                                }
                                // The stored copy is saved with any arrival or notify time set
                                // above.
                                SkatService.this.database.orders.save(order.data);
                                SkatService.this.orderState.save();
                                Log.d("skat",
                                        "\u0421\u043e\u043e\u0431\u0449\u0430\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438 "
                                        + newStatus);
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderStatusChanged(newStatus);
                                }
                                SkatService.this.finishBroadcasts();
                                // Status 100 completes the order after listeners saw it; noncash
                                // orders also get a payment toast.
                                if (newStatus.intValue() == 100) {
                                    if (SkatService.this.orderState.current.isNoncash()) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(SkatService.this.getApplicationContext(),
                                                        SkatService.this.getString(R.string.payment_received),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    SkatService.this.completeOrder(order.getId(), order.isReserved(), newStatus);
                                }
                            } else {
                                // For an order that is not current only the stored copy changes; a
                                // final status then removes it from the database, and a reserved
                                // one is reported with onOrderCancelled.
                                Log.d("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                Log.d("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                                if (order == null) {
                                    Log.d("skat",
                                            "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
                                    return;
                                }
                                order.setStatus(newStatus);
                                if (newStatus.intValue() == 10) {
                                    Log.d("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setNotifiedAt(new Date());
                                }
                                if (newStatus.intValue() == 11) {
                                    Log.d("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setArrivedAt(new Date());
                                }
                                SkatService.this.database.orders.save(order.data);
                                if (OrderStatuses.isFinal(newStatus)) {
                                    SkatService.this.removeOrderNotify(order.getId(), order.isReserved(), newStatus, true);
                                }
                            }
                        }
                    } else {
                        Log.d("skat", String.format("Order with id = %s not found", integer));
                    }
                }
                // ORDSTATUS: the reply to the $GETORDSTATUS sent at SID. For the current order,
                // final and completed statuses end it, four combinations resend the local step,
                // and other differences are applied. Other stored orders just take the status.
                if (command.is("ORDSTATUS")) {
                    Integer integer = Integer.parseInt(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));
                    // Looked up before the lock; for the current order it is used only by the
                    // final and status-100 branches.
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    synchronized (SkatService.this.orderState) {
                        if (SkatService.this.hasActiveOrder() && SkatService.this.orderState.current.getId().equals(integer)) {
                            SkatService.this.previousOrderStatus = SkatService.this.orderState.current.getStatus();
                            Log.d("skat",
                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 "
                                    + newStatus
                                    + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 "
                                    + SkatService.this.previousOrderStatus);
                            // Final statuses cancel and status 100 completes, both returning
                            // before the comparisons below.
                            if (OrderStatuses.isFinal(newStatus)) {
                                SkatService.this.cancelOrder(order.getId(), order.isReserved(), newStatus);
                                return;
                            }
                            if (newStatus.intValue() == 100) {
                                SkatService.this.completeOrder(order.getId(), order.isReserved(), newStatus);
                                return;
                            }
                            // The server lags behind the local status: repeat the local one
                            if (SkatService.this.previousOrderStatus.intValue() == 7 && newStatus.intValue() == 11) {
                                // Local 7 against server 11 resends status 7 and returns.
                                Log.d("skat", "send 7 status to server");
                                SkatService.this.sendCommand("$ORDST;" + SkatService.this.orderState.current.getId() + ";7");
                                return;
                            }
                            // Local 2 against server 1 or 5 resends the confirmation with
                            // confirmMinutes: $CFRM;42;1 for order 42 with the default.
                            if (SkatService.this.previousOrderStatus.intValue() == 2
                                    && (newStatus.intValue() == 1 || newStatus.intValue() == 5)) {
                                Log.d("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                                SkatService.this.sendCommand("$CFRM;" + SkatService.this.orderState.current.getId() + ";"
                                        + SkatService.this.confirmMinutes);
                                return;
                            }
                            // Local 3 against server 10 resends $ONPLACE; below, local 4 against
                            // any other status resends status 4.
                            if (SkatService.this.previousOrderStatus.intValue() == 3 && newStatus.intValue() == 10) {
                                Log.d("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
                                SkatService.this.sendCommand("$ONPLACE;" + SkatService.this.orderState.current.getId());
                                return;
                            }
                            if (SkatService.this.previousOrderStatus.intValue() == 4 && newStatus.intValue() != 4) {
                                Log.d("skat", "send 4 status to server");
                                SkatService.this.sendCommand("$ORDST;" + SkatService.this.orderState.current.getId() + ";4");
                                return;
                            }
                            if (SkatService.this.previousOrderStatus.intValue() == 7 && newStatus.intValue() == 11) {
                                Log.d("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                            } else if (newStatus != SkatService.this.previousOrderStatus || newStatus.intValue() == 87) {
                                Log.d("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
                                // When the statuses differ or the new one is 87, a non-final
                                // server status is applied, and listeners are told either way.
                                if (!OrderStatuses.isFinal(newStatus)) {
                                    SkatService.this.setOrderStatus(newStatus);
                                }
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderStatusChanged(newStatus);
                                }
                                SkatService.this.finishBroadcasts();
                            }
                        } else {
                            Log.d("skat",
                                    "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                            Log.d("skat",
                                    "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                            if (order == null) {
                                Log.d("skat",
                                        "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
                                return;
                            }
                            // Another order's stored copy takes the status and times; a final
                            // status removes it, and status 100 for an order still stored
                            // completes it after a notice naming its pickup place.
                            order.setStatus(newStatus);
                            if (newStatus.intValue() == 10) {
                                Log.d("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setNotifiedAt(new Date());
                            }
                            if (newStatus.intValue() == 11) {
                                Log.d("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setArrivedAt(new Date());
                            }
                            SkatService.this.database.orders.save(order.data);
                            if (OrderStatuses.isFinal(newStatus)) {
                                SkatService.this.removeOrderNotify(order.getId(), order.isReserved(), newStatus, true);
                            }
                            if (100 == newStatus.intValue() && SkatService.this.database.orders.loadOrderData(order.getId()) != null) {
                                if (order.getSource() != null) {
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onNotice(String.format("%s: %s", order.getSource().toString(),
                                                SkatService.this.getString(R.string.order_completed_by_operator)));
                                    }
                                    SkatService.this.finishBroadcasts();
                                }
                                SkatService.this.completeOrder(order.getId(), order.isReserved(), newStatus);
                            }
                        }
                    }
                }
                // CMPLTOK: the server accepts a completion. finishOrder tells listeners status 100
                // and removes the order; the reserved flag is whether the id equals activeOrderId.
                if (command.is("CMPLTOK")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    // For an order no longer stored, a stub supplies the id; only getId is used
                    // from it below.
                    if (order == null) {
                        order = new Order();
                        order.setId(integer);
                        order.setReserved(integer.equals(SkatService.this.activeOrderId));
                        order.setStatus(100);
                        SkatService.this.finishBroadcasts();
                    }
                    SkatService.this.finishOrder(order.getId(), integer.equals(SkatService.this.activeOrderId), 100, true);
                }
                // RGN: driver and free-order counts for one region. An unknown region id returns
                // early, skipping listeners and command callbacks.
                if (command.is("RGN")) {
                    try {
                        RegionInfo region;
                        synchronized (SkatService.this.regionsById) {
                            region = SkatService.this.regionsById.get(Integer.parseInt(command.getParams().get(0)));
                        }
                        if (region == null) {
                            Log.d("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            return;
                        }
                        region.setDriverCount(Integer.parseInt(command.getParams().get(1)));
                        region.setFreeOrderCount(Integer.parseInt(command.getParams().get(2)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRegionInfo(Integer.parseInt(command.getParams().get(0)),
                                Integer.parseInt(command.getParams().get(1)),
                                Integer.parseInt(command.getParams().get(2)));
                    }
                    SkatService.this.finishBroadcasts();
                }
                // POS: the driver's queue region and place, stored before ServiceHelper.update
                // runs and listeners are told.
                if (command.is("POS")) {
                    SkatService.this.queueRegionId = Integer.parseInt(command.getParams().get(0));
                    SkatService.this.queuePosition = Integer.parseInt(command.getParams().get(1));
                    ServiceHelper.update(SkatService.this);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onQueuePosition(Integer.parseInt(command.getParams().get(0)),
                                Integer.parseInt(command.getParams().get(1)));
                    }
                    SkatService.this.finishBroadcasts();
                }
                // UNREG clears the queue region and place.
                if (command.is("UNREG")) {
                    Log.d("skat",
                            "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
                    SkatService.this.queueRegionId = null;
                    SkatService.this.queuePosition = null;
                    ServiceHelper.update(SkatService.this);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onUnregistered();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // SMS: the message is acknowledged with $SMSOK and appended to smsLog; "A < hi"
                // then "B < yo" gives "A < hi\nB < yo". Listeners get sender, text and true.
                if (command.is("SMS")) {
                    SkatService.this.sendCommand("$SMSOK");
                    if (SkatService.this.smsLog.length() != 0) {
                        SkatService.this.smsLog = SkatService.this.smsLog + "\n" + command.getParams().get(0) + " < "
                                + command.getParams().get(1);
                    } else {
                        SkatService.this.smsLog = command.getParams().get(0) + " < " + command.getParams().get(1);
                    }
                    SkatService.this.soundPlayer.play(R.raw.sms);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSms(command.getParams().get(0), command.getParams().get(1), true);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // SMSOK confirms a sent message; listeners get sender "0", the sent text and
                // false.
                if (command.is("SMSOK")) {
                    String string = SkatService.this.getResources().getString(R.string.message_sent);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSms("0", string, false);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // ERR: the first parameter names the error. Most known codes return after
                // handling, which skips the command callbacks; unknown codes fall to the end, play
                // a sound and show parameter 1 as a server message.
                if (command.is("ERR")) {
                    if (command.getParams().get(0).equals("needssl")) {
                        Log.d("skat",
                                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
                        SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                        // needssl stores the SSL port from parameter 2 and turns useSsl on. A
                        // changed sslPort fires the preference listener, whose "Port" test clears
                        // sid and calls connect.
                        editor.putInt("sslPort", Integer.valueOf(command.getParams().get(2)));
                        editor.putBoolean("useSsl", true);
                        editor.apply();
                        SkatService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SkatService.this.getApplicationContext(),
                                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u0435. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // toearly clears the current order and warns with parameter 1. It does not
                    // return, so the generic part at the end also plays a sound and shows
                    // parameter 1 as a server message.
                    if (command.getParams().get(0).equals("toearly")) {
                        Log.d("skat", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0440\u0430\u043d\u043e");
                        SkatService.this.setCurrentOrder(null);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderCleared(0);
                        }
                        SkatService.this.finishBroadcasts();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(command.getParams().get(1), true);
                        }
                        SkatService.this.finishBroadcasts();
                    }
                    if (command.getParams().get(0).equals("notlogin")) {
                        Log.d("skat",
                                "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
                        return;
                    }
                    // sessionerror forgets the stored session id and asks the connection to reset
                    // its session.
                    if (command.getParams().get(0).equals("sessionerror")) {
                        Log.d("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
                        SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                        editor.putString("sid", "");
                        editor.apply();
                        SkatService.this.connection.resetSession();
                        return;
                    }
                    // nogps, outofregion and regionnotfound each show a fixed warning from string
                    // resources.
                    if (command.getParams().get(0).equals("nogps")) {
                        Log.d("skat",
                                "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.gps_required), true);
                        }
                        SkatService.this.finishBroadcasts();
                        return;
                    }
                    if (command.getParams().get(0).equals("outofregion")) {
                        Log.d("skat",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.outside_region), true);
                        }
                        SkatService.this.finishBroadcasts();
                        return;
                    }
                    if (command.getParams().get(0).equals("regionnotfound")) {
                        Log.d("skat",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.region_not_detected), true);
                        }
                        SkatService.this.finishBroadcasts();
                        return;
                    }
                    // badcommand is dropped without any notice.
                    if (command.getParams().get(0).equals("badcommand")) {
                        return;
                    }
                    // failed calls onRequestFailed and then shows parameter 1.
                    if (command.getParams().get(0).equals("failed")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onRequestFailed();
                            listener.onServerMessage(command.getParams().get(1));
                        }
                        SkatService.this.finishBroadcasts();
                        return;
                    }
                    // youban sets banned. JSON details in parameter 2 go to updateBan with the
                    // message; without them, or when they are not valid JSON, details are cleared
                    // and only the message is shown. An empty JSON object shows nothing, since
                    // updateBan then only updates ServiceHelper.
                    if (command.getParams().get(0).equals("youban")) {
                        String s = command.getParams().get(1);
                        SkatService.this.banned = true;
                        if (command.getParams().size() > 2) {
                            try {
                                JSONObject object = new JSONObject(command.getParams().get(2));
                                SkatService.this.updateBan(s, object);
                            } catch (JSONException e1) {
                                SkatService.this.banDetails.clear();
                                SkatService.this.soundPlayer.play(R.raw.sms);
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onServerMessage(s);
                                }
                                SkatService.this.finishBroadcasts();
                            }
                        } else {
                            SkatService.this.banDetails.clear();
                            SkatService.this.soundPlayer.play(R.raw.sms);
                            for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                listener.onServerMessage(s);
                            }
                            SkatService.this.finishBroadcasts();
                        }
                        return;
                    }
                    SkatService.this.soundPlayer.play(R.raw.sms);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onServerMessage(command.getParams().get(1));
                    }
                    SkatService.this.finishBroadcasts();
                }
                // PHOTOREPORT: noreport asks for a report with no text, reject asks with a fixed
                // text followed by parameter 1, and inprocess, waitcheck and accept show fixed
                // messages. One finishBroadcasts follows all cases.
                if (command.is("PHOTOREPORT")) {
                    String s = command.getParams().get(0);
                    if (s.equals("noreport")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onPhotoReportRequired("");
                        }
                    }
                    if (s.equals("inprocess")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onServerMessage("\u0424\u043e\u0442\u043e\u043e\u0442\u0447\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u0442\u0441\u044f \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442");
                        }
                    }
                    if (s.equals("waitcheck")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onServerMessage("\u0424\u043e\u0442\u043e\u043e\u0442\u0447\u0435\u0442 \u043e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
                        }
                    }
                    if (s.equals("reject")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onPhotoReportRequired("\u0424\u043e\u0442\u043e\u043e\u0442\u0447\u0435\u0442 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d: "
                                    + command.getParams().get(1));
                        }
                    }
                    if (s.equals("accept")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onServerMessage("\u0424\u043e\u0442\u043e\u043e\u0442\u0447\u0435\u0442 \u043f\u0440\u0438\u043d\u044f\u0442");
                        }
                    }
                    SkatService.this.finishBroadcasts();
                }
                // FO: a free order. Parameters 2 to 5, when present, are joined with newlines into
                // the text, "Addr" and "Dest" giving "Addr\nDest"; parameters 0 and 1 go to
                // listeners as integers.
                if (command.is("FO")) {
                    String s = command.getParams().get(2);
                    if (command.getParams().size() > 3) {
                        s = s + "\n" + command.getParams().get(3);
                    }
                    if (command.getParams().size() > 4) {
                        s = s + "\n" + command.getParams().get(4);
                    }
                    if (command.getParams().size() > 5) {
                        s = s + "\n" + command.getParams().get(5);
                    }
                    Log.d("skat",
                            "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439: "
                            + s);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onFreeOrder(Integer.parseInt(command.getParams().get(0)),
                                Integer.parseInt(command.getParams().get(1)), s);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // NFORDS passes all parameters to listeners unchanged.
                if (command.is("NFORDS")) {
                    Log.d("skat", "FORDS " + command.getParams().toString());
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onFreeOrders(command.getParams());
                    }
                    SkatService.this.finishBroadcasts();
                }
                // NO: the order in parameter 0 is no longer available.
                if (command.is("NO")) {
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onOrderUnavailable(Integer.parseInt(command.getParams().get(0)));
                    }
                    SkatService.this.finishBroadcasts();
                }
                // CARS: the first parameter is dropped and the rest go to listeners; "x", "A", "B"
                // gives [A, B].
                if (command.is("CARS")) {
                    // A command with only one parameter returns, skipping the command callbacks.
                    if (command.getParams().size() == 1) {
                        return;
                    }
                    List<String> cars = new ArrayList<>();
                    cars.addAll(command.getParams().subList(1, command.getParams().size()));
                    Log.d("skat", "CARLS cars " + cars.toString());
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onCars(cars);
                    }
                    SkatService.this.finishBroadcasts();
                }
                if (command.is("BLNC")) {
                    SkatService.this.balance = command.getParams().get(0);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onBalanceChanged(SkatService.this.balance);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // SMSTMPLTS: the templates replace the private "msg_templates" file, one per line,
                // before listeners are told.
                if (command.is("SMSTMPLTS")) {
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("msg_templates", MODE_PRIVATE));
                        for (int i1 = 0; i1 < command.getParams().size(); i1++) {
                            stream.write(String.format("%s\n", command.getParams().get(i1)).getBytes("UTF-8"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onMessageTemplatesChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // ORDERTIMES: parameter 0 replaces the "ordertimes" file as is.
                if (command.is("ORDERTIMES")) {
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("ordertimes", MODE_PRIVATE));
                        stream.write(command.getParams().get(0).getBytes("UTF-8"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onOrderTimesChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // Q: driver count for a region. An id missing from regionsById gives a null
                // region, whose first use throws inside the try, so the error is logged and
                // listeners are not told.
                if (command.is("Q")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    int driverCount = Integer.parseInt(command.getParams().get(1));
                    try {
                        RegionInfo region;
                        synchronized (SkatService.this.regionsById) {
                            region = SkatService.this.regionsById.get(regionId);
                        }
                        Log.d("skat",
                                "Driver count change: " + driverCount + " rgn: " + region.getDriverCount() + " isTaxometrActive: "
                                + SkatService.this.taxometer.isActive());
                        region.setDriverCount(driverCount);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            try {
                                listener.onDriverCountChanged(regionId, driverCount);
                            } catch (RemoteException e1) {
                            }
                        }
                        SkatService.this.finishBroadcasts();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // F: free-order count for a region. An unknown region ends in the catch as in Q.
                if (command.is("F")) {
                    try {
                        RegionInfo region;
                        synchronized (SkatService.this.regionsById) {
                            region = SkatService.this.regionsById.get(Integer.parseInt(command.getParams().get(0)));
                        }
                        Integer freeCount = Integer.parseInt(command.getParams().get(1));
                        Log.d("skat",
                                "Free order change: " + freeCount + " rgn: " + region.getFreeOrderCount() + " isTaxometrActive: "
                                + SkatService.this.taxometer.isActive());
                        // The sound plays only when the count rises, 2 to 3 but not 3 to 2, no
                        // order is set (orderMode is not 11) and the taxometer is idle.
                        if (freeCount.intValue() > region.getFreeOrderCount().intValue()) {
                            if (SkatService.this.orderMode != 11 && !SkatService.this.taxometer.isActive()) {
                                SkatService.this.soundPlayer.playFreeOrder();
                            }
                        }
                        region.setFreeOrderCount(freeCount);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onFreeOrderCountChanged(Integer.parseInt(command.getParams().get(0)),
                                    Integer.parseInt(command.getParams().get(1)));
                        }
                        SkatService.this.finishBroadcasts();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // RESORDS: reserved-order count; a rise plays a sound, then counts are broadcast.
                if (command.is("RESORDS")) {
                    int count = Integer.parseInt(command.getParams().get(0));
                    if (count > SkatService.this.reservedOrderCount) {
                        SkatService.this.soundPlayer.playReservedOrders();
                    }
                    SkatService.this.reservedOrderCount = count;
                    SkatService.this.notifyOrderCounts();
                }
                if (command.is("ADS")) {
                    SkatService.this.adsCount = Integer.parseInt(command.getParams().get(0));
                    Log.d("skat", "service new adscount " + SkatService.this.adsCount);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onAdsCountChanged(SkatService.this.adsCount);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // BONUSACCOUNT: balance parsed as a double.
                if (command.is("BONUSACCOUNT")) {
                    double doubleValue = Double.valueOf(command.getParams().get(0));
                    if (SkatService.this.bonusAccount == null) {
                        SkatService.this.bonusAccount = new BonusAccount(doubleValue);
                    } else {
                        SkatService.this.bonusAccount.setBalance(doubleValue);
                    }
                    Log.d("skat", "bonus account changed: " + SkatService.this.bonusAccount.getBalance());
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onBonusAccountChanged(SkatService.this.bonusAccount);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // RO: a reserved order offered to the driver. Positions: 0 id, 1 time, 3 rate
                // name, 4 pickup, 5 destination, 6 phone and 7 note. The order gets an empty Rate,
                // is saved and goes to listeners.
                if (command.is("RO")) {
                    Order order = new Order();
                    order.setReserved(true);
                    String phone = "";
                    String note = "";
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    String time = command.getParams().get(1);
                    String rateName = command.getParams().get(3);
                    String address = command.getParams().get(4);
                    Place source = new Place();
                    source.setAddress(address);
                    order.setSource(source);
                    if (command.getParams().size() > 5) {
                        String destinationAddress = command.getParams().get(5);
                        Place destination = new Place();
                        destination.setAddress(destinationAddress);
                        order.setDestination(destination);
                    }
                    // Phone and note are read only when both exist.
                    if (command.getParams().size() > 7) {
                        phone = command.getParams().get(6);
                        note = command.getParams().get(7);
                    }
                    // Exactly 11 parameters, not at least 11, carry a priority level: value, name
                    // and colour.
                    if (command.getParams().size() == 11) {
                        PriorityLevel level = new PriorityLevel();
                        level.setValue(Double.parseDouble(command.getParams().get(8)));
                        level.setName(command.getParams().get(9));
                        level.setColor(command.getParams().get(10));
                        order.setPriorityLevel(level);
                    }
                    order.setId(integer);
                    order.setNote(note);
                    order.setRate(new Rate());
                    order.setRateName(rateName);
                    Client client = new Client();
                    client.setPhone(phone);
                    order.setClient(client);
                    order.setScheduledTime(time);
                    SkatService.this.database.orders.save(order.data);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onReservedOrderReceived(order);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // UPDRESORD: an update for the order now current. Without an active order it
                // returns, skipping command callbacks. Parameter 0 is only logged; the fields are
                // written to orderState.current under the lock.
                if (command.is("UPDRESORD")) {
                    if (!SkatService.this.hasActiveOrder()) {
                        return;
                    }
                    Log.d("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + command.getParams().get(0));
                    SkatService.this.bookingUpdated = true;
                    Order order;
                    synchronized (SkatService.this.orderState) {
                        order = SkatService.this.orderState.current;
                        // Positions: 4 pickup address, 5 phone, 6 note, 7–8 pickup coordinates,
                        // 9–10 destination coordinates, 11 extra info, 12 destination address,
                        // 13–14 comments, 15–17 markups, 18 extras. Place fields change only when
                        // the order already has that place.
                        if (command.getParams().size() > 5 && order.hasClient()) {
                            order.getClient().setPhone(command.getParams().get(5));
                        }
                        if (command.getParams().size() > 6) {
                            order.setNote(command.getParams().get(6));
                        }
                        if (order.hasSource()) {
                            Place place = order.getSource();
                            if (command.getParams().size() > 7) {
                                place.setLat(Double.parseDouble(command.getParams().get(7)));
                            }
                            if (command.getParams().size() > 8) {
                                place.setLon(Double.parseDouble(command.getParams().get(8)));
                            }
                            if (command.getParams().size() > 4) {
                                place.setAddress(command.getParams().get(4));
                            }
                            if (command.getParams().size() > 13) {
                                place.setComment(command.getParams().get(13));
                            }
                            if (command.getParams().size() > 15) {
                                if (command.getParams().get(15).endsWith("%")) {
                                    place.setMarkupPercent(true);
                                    place.setMarkup(new BigDecimal(command.getParams().get(15)
                                            .substring(0, command.getParams().get(15).length() - 1)));
                                } else {
                                    place.setMarkupPercent(false);
                                    place.setMarkup(new BigDecimal(command.getParams().get(15)));
                                }
                            }
                        }
                        if (order.hasDestination()) {
                            Place place = order.getDestination();
                            if (command.getParams().size() > 9) {
                                place.setLat(Double.parseDouble(command.getParams().get(9)));
                            }
                            if (command.getParams().size() > 10) {
                                place.setLon(Double.parseDouble(command.getParams().get(10)));
                            }
                            if (command.getParams().size() > 12) {
                                place.setAddress(command.getParams().get(12));
                            }
                            if (command.getParams().size() > 14) {
                                place.setComment(command.getParams().get(14));
                            }
                            if (command.getParams().size() > 16) {
                                if (command.getParams().get(16).endsWith("%")) {
                                    place.setMarkupPercent(true);
                                    place.setMarkup(new BigDecimal(command.getParams().get(16)
                                            .substring(0, command.getParams().get(16).length() - 1)));
                                } else {
                                    place.setMarkupPercent(false);
                                    place.setMarkup(new BigDecimal(command.getParams().get(16)));
                                }
                            }
                        }
                        if (command.getParams().size() > 11) {
                            order.setExtraInfo(command.getParams().get(11));
                        }
                        if (command.getParams().size() > 17) {
                            if (command.getParams().get(17).endsWith("%")) {
                                order.setMarkupPercent(true);
                                order.setMarkup(new BigDecimal(command.getParams().get(17)
                                        .substring(0, command.getParams().get(17).length() - 1)));
                            } else {
                                order.setMarkupPercent(false);
                                order.setMarkup(new BigDecimal(command.getParams().get(17)));
                            }
                        }
                        if (command.getParams().size() > 18) {
                            try {
                                // Here the JSON is parsed before the extras are cleared, so
                                // invalid JSON keeps the old extras; an error later in the array
                                // leaves only those read so far.
                                JSONArray array = new JSONArray(command.getParams().get(18));
                                order.clearExtras();
                                for (int i1 = 0; i1 < array.length(); i1++) {
                                    JSONObject jsonObject = array.getJSONObject(i1);
                                    OrderExtra extra = new OrderExtra(jsonObject);
                                    if (extra.getRateId() != null && extra.getRate() == null) {
                                        extra.setRate(SkatService.this.taxometer.findRate(extra.getRateId()));
                                    }
                                    order.addExtra(extra);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        SkatService.this.database.orders.save(order.data);
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onReservedOrderUpdated(order, SkatService.this.bookingUpdated);
                    }
                    SkatService.this.finishBroadcasts();
                }
                // CFRMRESORD: the server asks the driver to confirm a stored reserved order;
                // unknown ids are only logged.
                if (command.is("CFRMRESORD")) {
                    int orderId = Integer.parseInt(command.getParams().get(0));
                    Log.d("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + orderId);
                    Order order = SkatService.this.database.orders.findOrder(orderId);
                    if (order != null) {
                        SkatService.this.soundPlayer.playConfirmRequest();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onReservedOrderConfirmRequest(order);
                        }
                        SkatService.this.finishBroadcasts();
                    } else {
                        Log.d("skat", String.format(Locale.ENGLISH, "No booking %d", orderId));
                    }
                }
                // RESORD: a reserved order assigned to the driver. It is built new, bound and
                // reserved, from positional parameters, saved, announced with a sound, and counts
                // are broadcast afterwards.
                if (command.is("RESORD")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order stored = new Order(SkatService.this.database.orders.loadOrderData(integer));
                    // isNew is true when the stored copy is finished or not bound.
                    Boolean isNew = stored.isFinished() || !stored.isBound();
                    Order order = new Order();
                    order.setBound(true);
                    order.setReserved(true);
                    Client client = new Client();
                    Place source = new Place();
                    Place destination = new Place();
                    String phone = "";
                    String note = "";
                    String time = command.getParams().get(1);
                    String rateName = command.getParams().get(3);
                    String address = command.getParams().get(4);
                    if (command.getParams().size() > 5) {
                        phone = command.getParams().get(5);
                    }
                    if (command.getParams().size() > 6) {
                        note = command.getParams().get(6);
                    }
                    // Missing or unparsable coordinates stay null here, while ORDDETAILS uses 0.0.
                    // A bad first number also leaves the second one in the same try null.
                    Double sourceLat = null;
                    Double sourceLon = null;
                    try {
                        if (command.getParams().size() > 7) {
                            sourceLat = Double.parseDouble(command.getParams().get(7));
                        }
                        if (command.getParams().size() > 8) {
                            sourceLon = Double.parseDouble(command.getParams().get(8));
                        }
                    } catch (NumberFormatException e1) {
                        Log.w("skat", "Unable to read src coordinates from command");
                    }
                    Double destinationLat = null;
                    Double destinationLon = null;
                    try {
                        if (command.getParams().size() > 9) {
                            destinationLat = Double.parseDouble(command.getParams().get(9));
                        }
                        if (command.getParams().size() > 10) {
                            destinationLon = Double.parseDouble(command.getParams().get(10));
                        }
                    } catch (NumberFormatException e1) {
                        Log.w("skat", "Unable to read dst coordinates from command");
                    }
                    order.setId(integer);
                    order.setNote(note);
                    // The taxometer's rate with this name, or an empty Rate when it has none.
                    Rate rate = SkatService.this.taxometer.findRateByName(rateName);
                    order.setRate(rate == null ? new Rate() : rate);
                    order.setRateName(rateName);
                    client.setPhone(phone);
                    source.setAddress(address);
                    source.setLat(sourceLat);
                    source.setLon(sourceLon);
                    if (command.getParams().size() > 13) {
                        source.setComment(command.getParams().get(13));
                    }
                    if (command.getParams().size() > 15
                            && !Utils.isEmpty(command.getParams().get(15))) {
                        if (command.getParams().get(15).endsWith("%")) {
                            source.setMarkupPercent(true);
                            source.setMarkup(new BigDecimal(command.getParams().get(15)
                                    .substring(0, command.getParams().get(15).length() - 1)));
                        } else {
                            source.setMarkupPercent(false);
                            source.setMarkup(new BigDecimal(command.getParams().get(15)));
                        }
                    }
                    order.setClient(client);
                    order.setSource(source);
                    if (command.getParams().size() > 11) {
                        order.setExtraInfo(command.getParams().get(11));
                    }
                    if (command.getParams().size() > 12) {
                        destination.setAddress(command.getParams().get(12));
                    }
                    if (command.getParams().size() > 14) {
                        destination.setComment(command.getParams().get(14));
                    }
                    if (command.getParams().size() > 16
                            && !Utils.isEmpty(command.getParams().get(16))) {
                        if (command.getParams().get(16).endsWith("%")) {
                            destination.setMarkupPercent(true);
                            destination.setMarkup(new BigDecimal(command.getParams().get(16)
                                    .substring(0, command.getParams().get(16).length() - 1)));
                        } else {
                            destination.setMarkupPercent(false);
                            destination.setMarkup(new BigDecimal(command.getParams().get(16)));
                        }
                    }
                    destination.setLat(destinationLat);
                    destination.setLon(destinationLon);
                    order.setDestination(destination);
                    if (command.getParams().size() > 17
                            && !Utils.isEmpty(command.getParams().get(17))) {
                        if (command.getParams().get(17).endsWith("%")) {
                            order.setMarkupPercent(true);
                            order.setMarkup(new BigDecimal(command.getParams().get(17)
                                    .substring(0, command.getParams().get(17).length() - 1)));
                        } else {
                            order.setMarkupPercent(false);
                            order.setMarkup(new BigDecimal(command.getParams().get(17)));
                        }
                    }
                    if (command.getParams().size() > 18) {
                        try {
                            JSONArray array = new JSONArray(command.getParams().get(18));
                            for (int i1 = 0; i1 < array.length(); i1++) {
                                JSONObject jsonObject = array.getJSONObject(i1);
                                OrderExtra extra = new OrderExtra(jsonObject);
                                if (extra.getRateId() != null && extra.getRate() == null) {
                                    extra.setRate(SkatService.this.taxometer.findRate(extra.getRateId()));
                                }
                                order.addExtra(extra);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    order.setScheduledTime(time);
                    SkatService.this.database.orders.save(order.data);
                    Log.d("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 "
                            + integer);
                    SkatService.this.soundPlayer.playReservedOrder();
                    // The new protocol saves the order a second time and calls onReservedOrder;
                    // the old one passes isNew as bookingUpdated to onReservedOrderOffer.
                    if (SkatService.this.newResordProtocol) {
                        SkatService.this.database.orders.save(order.data);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onReservedOrder(order);
                        }
                    } else {
                        SkatService.this.bookingUpdated = isNew;
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onReservedOrderOffer(order, SkatService.this.bookingUpdated);
                        }
                    }
                    SkatService.this.finishBroadcasts();
                    SkatService.this.notifyOrderCounts();
                }
                // RTS: rate data. Parameter 0 becomes ratesKey; all parameters, the key included,
                // are written one per line to the private "rates" file through RatesCipher's
                // encrypting cipher, and the taxometer reloads them.
                if (command.is("RTS")) {
                    try {
                        // A command with no parameters throws here, which is ignored and leaves
                        // the key unchanged.
                        SkatService.ratesKey = command.getParams().get(0);
                    } catch (Exception e1) {
                    }
                    BufferedOutputStream stream = null;
                    try {
                        // Rates are stored encrypted
                        stream = new BufferedOutputStream(new CipherOutputStream(SkatService.this.openFileOutput("rates", MODE_PRIVATE),
                                RatesCipher.getEncryptCipher()));
                        // CipherOutputStream writes its final block only when closed, so the close
                        // in finally completes the file.
                        for (int i1 = 0; i1 < command.getParams().size(); i1++) {
                            stream.write(String.format("%s\n", command.getParams().get(i1)).getBytes("UTF-8"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    SkatService.this.taxometer.reloadRates();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRatesChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // RATEREGIONS: the lines replace the "rateregions" file. No parameters write just
                // "none"; a single empty parameter writes "none" followed by the empty line,
                // giving "none\n".
                if (command.is("RATEREGIONS")) {
                    Log.d("skat", "recive rateregions^ " + command.getParams().size());
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("rateregions", MODE_PRIVATE));
                        if (command.getParams().size() == 0) {
                            Log.d("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            stream.write("none".getBytes("UTF-8"));
                        }
                        if (command.getParams().size() == 1 && command.getParams().get(0).equals("")) {
                            Log.d("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            stream.write("none".getBytes("UTF-8"));
                        }
                        for (int i1 = 0; i1 < command.getParams().size(); i1++) {
                            Log.d("skat", "rateregion write line '" + command.getParams().get(i1) + "'");
                            stream.write(String.format("%s\n", command.getParams().get(i1)).getBytes("UTF-8"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRatesChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // BAN: the minutes go to listeners; banned is not changed here.
                if (command.is("BAN")) {
                    int minutes = Integer.parseInt(command.getParams().get(0));
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onBan(minutes);
                    }
                    SkatService.this.finishBroadcasts();
                }
                if (command.is("UNBAN")) {
                    // The flag is reset before the ban display is cleared and listeners are told.
                    SkatService.this.banned = false;
                    // updateBan(null, null) clears the details and only updates ServiceHelper,
                    // showing no message.
                    SkatService.this.updateBan(null, null);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onUnban();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // SETTINGS: each parameter is "key=value". cabinet_enabled is removed first, so it
                // stays only if resent. Afterwards the reserved-order protocol is read again, the
                // GPS timer restarts with the new interval, and the taxometer applies the
                // settings.
                if (command.is("SETTINGS")) {
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    editor.remove("cabinet_enabled");
                    try {
                        for (String s : command.getParams()) {
                            try {
                                // Only the first two '=' parts are used: "a=b=c" stores b. An
                                // entry without '=' throws while its log line is built and is
                                // skipped.
                                String[] ss = s.split("=");
                                Log.d("skat",
                                        String.format("\u0417\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u043c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440: %s (%s,%s)",
                                        s, ss[0], ss[1]));
                                if (Arrays.asList(SkatService.this.booleanSettingKeys).contains(ss[0])) {
                                    Log.d("skat",
                                            "\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u0430\u044f \u0431\u0443\u043b\u0435\u0432\u0430\u044f");
                                    editor.putBoolean(ss[0], ss[1].equals("1"));
                                } else {
                                    editor.putString(ss[0], ss[1]);
                                }
                                // apply runs per entry, and the first one also writes the
                                // cabinet_enabled removal. With no parameters apply is not called,
                                // so the removal is not written.
                                editor.apply();
                            } catch (Exception e1) {
                                Log.d("skat",
                                        "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0430\u0440\u0441\u0438\u043d\u0433\u0430 \u043e\u043f\u0446\u0438\u0438 "
                                        + s);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    SkatService.this.newResordProtocol = SkatService.this.preferences.getString("new_resord_protocol", "0").equals("1");
                    // The old timer is cancelled and purged before a new one starts, so one
                    // GpsSendTask schedule remains.
                    if (SkatService.this.gpsTimer != null) {
                        SkatService.this.gpsTimer.cancel();
                        SkatService.this.gpsTimer.purge();
                    }
                    // gps_interval is in seconds: "15" gives 15000 ms for both the first delay and
                    // the period.
                    Integer gpsInterval = Integer.parseInt(SkatService.this.preferences.getString("gps_interval", "30")) * 1000;
                    SkatService.this.gpsTimer = new Timer();
                    SkatService.this.gpsTimer.schedule(new GpsSendTask(), gpsInterval.intValue(), gpsInterval.intValue());
                    SkatService.this.taxometer.applySettings();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSettingsChanged();
                    }
                    SkatService.this.finishBroadcasts();
                }
                // DORD: the server id for the driver's own order. The queue is cleared; with an
                // active order the id replaces the current one, the order is marked registered and
                // saved, and listeners get it.
                if (command.is("DORD")) {
                    SkatService.this.queuePosition = null;
                    SkatService.this.queueRegionId = null;
                    synchronized (SkatService.this.orderState) {
                        if (SkatService.this.hasActiveOrder()) {
                            SkatService.this.orderState.setOrderId(Integer.valueOf(command.getParams().get(0)));
                            SkatService.this.orderState.setRegistered(true);
                            SkatService.this.orderState.save();
                            for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                listener.onDriverOrderRegistered(SkatService.this.orderState.current);
                            }
                            SkatService.this.finishBroadcasts();
                        }
                    }
                }
                // DORDSOK: the self orders reported at SID were accepted, so they are deleted
                // locally.
                if (command.is("DORDSOK")) {
                    Log.d("skat",
                            "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    SkatService.this.database.orders.clearSelfOrders();
                }
                // User data: code, city id, service id and an optional extra id. The ids are parsed
                // as integers; an empty one is null.
                if (command.is("USR_CODE")) {
                    String code = command.getParams().get(0);
                    String cityId = command.getParams().get(1);
                    String serviceId = command.getParams().get(2);
                    String extraId;
                    if (command.getParams().size() > 3) {
                        extraId = command.getParams().get(3);
                    } else {
                        extraId = null;
                    }
                    // Code "A1", city "", service "4" and no fourth parameter give User("A1",
                    // null, 4, null). A non-numeric id throws before anything else is stored.
                    SkatService.this.currentUser = new User(code, Utils.isEmpty(cityId) ? null : Integer.valueOf(cityId),
                            Utils.isEmpty(serviceId) ? null : Integer.valueOf(serviceId),
                            !Utils.isEmpty(extraId) ? Integer.valueOf(extraId) : null);
                    // The raw parameters, empty ones included, are attached to crash reports.
                    FirebaseCrashlytics.getInstance().setCustomKey("code", command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", command.getParams().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", command.getParams().get(2));
                    // user_code is written only when it changed.
                    if (!SkatService.this.preferences.getString("user_code", "").equals(code)) {
                        try {
                            SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                            editor.putString("user_code", code);
                            editor.apply();
                        } catch (Exception e1) {
                            Log.d("skat",
                                    "\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u043f\u043e\u0437\u044b\u0432\u043d\u043e\u0433\u043e \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438: "
                                    + e1.getLocalizedMessage());
                        }
                    }
                    // The push token is sent again with the new user data; a NullPointerException
                    // there is only logged.
                    try {
                        FCMessagingService.sendTokenToServer(SkatService.this.getApplicationContext(), true);
                    } catch (NullPointerException e1) {
                        Log.e("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0443\u0448-\u0442\u043e\u043a\u0435\u043d");
                    }
                    // An empty city or service id unsubscribes from that topic; otherwise it
                    // subscribes for the id.
                    if (Utils.isEmpty(cityId)) {
                        Topics.unsubscribe(SkatService.this.getApplicationContext(), "city");
                    } else {
                        Topics.subscribe(SkatService.this.getApplicationContext(), "city", cityId, true);
                    }
                    if (Utils.isEmpty(serviceId)) {
                        Topics.unsubscribe(SkatService.this.getApplicationContext(), "service");
                    } else {
                        Topics.subscribeService(SkatService.this.getApplicationContext(), serviceId);
                    }
                }
                // ORDERCHECK: a result of "OK" passes the order id and check text to listeners;
                // anything else shows a failure toast.
                if (command.is("ORDERCHECK")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    String result = command.getParams().get(1);
                    String check = command.getParams().get(2);
                    if (result.equals("OK")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderCheck(orderId, check);
                        }
                        SkatService.this.finishBroadcasts();
                    } else {
                        // Posted to the main looper: the command thread has none for a toast.
                        SkatService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SkatService.this.getBaseContext(),
                                        SkatService.this.getString(R.string.check_register_fail),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Forward the command to the registered command callbacks
                try {
                    // Closes a broadcast left open on commandCallbacks, since beginBroadcast
                    // throws while one is open; the exception when none is open is ignored.
                    SkatService.this.commandCallbacks.finishBroadcast();
                } catch (Exception e1) {
                }
                int count;
                try {
                    count = SkatService.this.commandCallbacks.beginBroadcast();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
                // A failing callback is logged and the rest still get the command.
                for (int i1 = 0; i1 < count; i1++) {
                    try {
                        SkatService.this.commandCallbacks.getBroadcastItem(i1).onCommand(command);
                    } catch (RemoteException e1) {
                        SkatService.this.logDebug("mCommandCallbacks RemoteException: " + e1.getMessage());
                    }
                }
                try {
                    SkatService.this.commandCallbacks.finishBroadcast();
                } catch (Exception e1) {
                }
            }

            // Any exception from handleCommand is recorded and logged instead of reaching the
            // connection; the finally runs finishBroadcasts, closing a broadcast or lock hold a
            // branch left open.
            @Override
            public void onCommand(SkatCommand command) throws RemoteException {
                try {
                    handleCommand(command);
                } catch (Exception e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    e1.printStackTrace();
                } finally {
                    SkatService.this.finishBroadcasts();
                }
            }
        };
        connection.setCommandListener(listener);
    }

    private void setupConnectionCallback() {
        // Reacts to the link's life cycle: success resets the back-off, while failure and
        // disconnect clear the queue and schedule another connect.
        ConnectionCallback connectionCallback = new ConnectionCallback() {

            @Override
            public void onConnected() {
                Log.d("skat", "Переподключение выполнено успешно");
                // Connected again: the back-off in connectionFailed starts over from 5 s.
                connected.set(true);
                // connected is set and the delay reset on the calling thread; the listener notice
                // is posted to the handler.
                reconnectDelaySeconds = 5;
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
                // Everything below, including scheduling, runs on the handler thread. The delayed
                // connect uses the current delay, which this path does not double.
                handler.post(() -> {

                    // Informing listeners of change
                    Log.d("skat", "Соединение закрыто с ошибкой");
                    // The queue region and position are cleared so auto-registration starts fresh
                    // after reconnecting.
                    queuePosition = null;
                    queueRegionId = null;
                    // Sounds stop and listeners see the link as connecting and the driver as
                    // unregistered.
                    soundPlayer.stop();
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onConnecting();
                            listener.onUnregistered();
                        } catch (RemoteException rex) {
                            rex.printStackTrace();
                        }
                    }
                    finishBroadcasts();

                    Log.d("skat", "Переподключаемся через " + reconnectDelaySeconds + " сек");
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
                // The state reset is posted, while the reconnect decision below runs at once on
                // the calling thread. connect returns early if a connection thread is still set.
                handler.post(() -> {
                    connected.set(false);
                    setServiceState(1);
                    queuePosition = null;
                    queueRegionId = null;
                    soundPlayer.stop();
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onDisconnected();
                            listener.onUnregistered();
                        } catch (RemoteException rex) {
                            rex.printStackTrace();
                        }
                    }
                    finishBroadcasts();
                });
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

    // SharedPreferences keeps its listeners only weakly: the service holds this one
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Registers a listener that reconnects when connection settings change and forwards a new
     * location_address.
     */
    private void setupPreferenceListener() {
        SharedPreferences.OnSharedPreferenceChangeListener listener = preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
                Log.d("skat", "Изменена настройка " + key);
                // Any key containing "Server" or "Port", and login or password, clears the session
                // id and connects again when the connection has enough settings; connect returns
                // at once while a connection thread is running.
                if (key != null && (key.contains("Server") || key.contains("Port") || key.equals("login")
                        || key.equals("password"))) {
                    Log.i("skat", "Настройки были изменены. Пробуем подключиться");
                    // If sid was not already empty, clearing it fires this listener again with key
                    // "sid", which matches neither test.
                    SharedPreferences.Editor editor = preferences.edit();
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
                // A non-null location_address, written by AddressLookupTask, is sent to
                // FcmServerRegistrar.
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

    /**
     * asklogin: логин и пароль, введённые водителем, записываются в настройки подключения (их
     * изменение подключает службу, как из экрана настроек), и служба подключается.
     */
    public void setCredentials(String login, String password) throws RemoteException {
        // An empty login or password shows a toast and leaves settings and connection as they
        // were.
        if (StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG).show();
            return;
        }
        credentialsSet = true;
        preferences.edit().putString("login", login).putString("password", password).commit();
        // те же, что в настройках, значения слушатель настроек не замечает; идущее подключение
        // второе не начинает
        connect();
    }

    /**
     * Installs a rate: the taxometer is reset first, then given the rate, and freeTimeout follows
     * the taxometer's free timeout. A null rate is logged and ignored.
     */
    public void applyRate(Rate newTariff) {
        if (newTariff == null) {
            Log.e("skat", "Тариф отсутствует");
            return;
        }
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

    /**
     * Turns autoreg_activated off, but only in button mode ("autoreg_button_mode" is "1") and only
     * when it is on.
     */
    private void disableAutoregButtonMode() {
        boolean isButtonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean isActivated = preferences.getBoolean("autoreg_activated", false);
        if (isButtonMode && isActivated) {
            Log.d("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Sends $AUTOREG for region polygons containing the driver. Runs only with a connection and no
     * current order, when autoreg_required is "1" or autoreg_enable is "1" with autoreg_activated,
     * and a position is known.
     */
    public void checkRegionEntry(boolean force) {
        if (connection == null || orderState.current != null) {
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
        long diff = lastRegionCheck != null ? now.getTime() - lastRegionCheck.getTime() : 0;
        // Throttled by whole seconds: 60.9 s since the last check gives 60, not over the default
        // 60, so it waits; 61 s runs. force and the first check skip the wait. lastRegionCheck
        // moves only when a check runs.
        if (force || lastRegionCheck == null || TimeUnit.MILLISECONDS.toSeconds(diff) > updateInterval) {
            Log.d("skat", "Проверка координат на вхождение в районы");
            synchronized (regionPolygons) {
                if (regionPolygons != null) {
                    Iterator<RegionPolygon> iRegionPolygons = regionPolygons.iterator();
                    while (iRegionPolygons.hasNext()) {
                        RegionPolygon regionPolygon = iRegionPolygons.next();
                        if (regionPolygon.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                            Log.d("skat", String.format("Есть вхождение в регион %s", regionPolygon.getId()));
                            // A region matching queueRegionId is not sent again. Every other
                            // matching polygon sends its own $AUTOREG.
                            if (queueRegionId == null || !queueRegionId.equals(regionPolygon.getId())) {
                                // %f with Locale.ENGLISH writes six decimals with a dot: latitude
                                // 20.25 and longitude 10.5 give $AUTOREG;20.250000;10.500000.
                                connection.send(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", currentLocation.getLatitude(), currentLocation.getLongitude()));
                            }
                        }
                    }
                }
            }
            lastRegionCheck = now;
        }
    }

    /**
     * Sends the meter state to listeners. The amount is rounded to two decimals with HALF_DOWN and
     * sent as its unscaled long: 123.456 becomes 12346 and 12.345 becomes 1234.
     */
    public void broadcastTariffState(boolean isRunning, float distance, BigDecimal amount, int standTime, int stopCount, String discount, float speed, int tripTime, int totalTime, boolean paused, String rateName, String kmCost, String standCost) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            listener.onTaxometerState(isRunning, distance, amount.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue(), standTime, stopCount, discount, speed, tripTime, totalTime, paused, rateName, kmCost, standCost);
        }
        finishBroadcasts();
    }

    /**
     * Forgets billing data; notifyBillingInfo then tells no one until the next
     * REQUEST_SESSION_INIT.
     */
    public void clearBillingInfo() {
        sessionToken = null;
        gpsAccuracy = null;
        sessionInitJson = null;
    }

    /**
     * Picks the billing callback: without JSON, onBillingInfo; "prepay" calls onPrepaidBillingInfo
     * with "duration" in seconds; "postpay" calls onPostpaidBillingInfo with "billing_time"; other
     * types call onBillingInfo. A missing key throws JSONException, which is logged.
     */
    public void notifyBillingInfo() throws RemoteException {
        if (sessionToken != null) {
            if (sessionInitJson != null) {
                try {
                    // Billing type: "prepay", "postpay" or anything else
                    String type = sessionInitJson.getString("type");
                    byte b = -1;
                    // The hash test only narrows the match and equals decides: b is 0 for prepay,
                    // 1 for postpay and -1 otherwise.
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

    /**
     * When the client does not come out: for the active order in status 11 with the taxometer not
     * running, the order moves to status 7, the server is told, the state saved, the taxometer
     * started and listeners get the changed order. Other statuses, including 4 and null, change
     * nothing.
     */
    public void enterWaitingMode() {
        synchronized (orderState) {
            if (hasActiveOrder()) {
                Log.d("skat", "Клиент не выходит. Заказ: " + orderState.current.getId() + " status: " + orderStatus);
                if (orderStatus == null) {
                    return;
                }
                if (taxometer.isRunning()) {
                    Log.d("skat", "Таксометр уже запущен, игнорируем");
                    return;
                }
                if (orderStatus != 4) {
                    switch (orderStatus) {
                        case 11:
                            Log.d("skat", "Запускаем режим ожидания");
                            setOrderStatus(7);
                            orderState.current.setStatus(7);
                            // orderStatus has already been set to 7 here, so the command sent carries
                            // the new status.
                            sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderState.current.getId(), orderStatus));
                            orderState.save();
                            taxometer.start(orderState.current, true, true);
                            try {
                                notifyOrderChanged(orderState.current);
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
     * Keeps the orderStatus mirror and orderState's status equal; the stored order is not saved
     * here.
     */
    public void setOrderStatus(Integer status) {
        orderStatus = status;
        orderState.setStatus(status);
    }

    /**
     * Starts one background connection attempt; a second call while a thread is set returns at
     * once. Reconnecting is enabled before the thread starts. A false result or any exception from
     * doConnect schedules connectionFailed; a SkatException's cause is added on a new line, as in
     * "timeout\nrefused".
     */
    public void connect() throws RemoteException {
        if (connectionThread != null) {
            Log.d("skat", "Поток подключения уже запущен!");
            return;
        }
        ServiceHelper.start(this);
        reconnectEnabled.set(true);
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.d("skat", "run connection thread");
                try {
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
                    // Cleared in finally, so a later connect can start a new thread after success
                    // or failure.
                    connectionThread = null;
                }
            }
        };

        connectionThread.start();

        // Listeners hear onConnecting right after the thread starts, with the state set to 1.
        setServiceState(1);
        for (ClientCallback listener : getActiveListeners()) {
            listener.onConnecting();
        }
        finishBroadcasts();
    }

    /**
     * Stops reconnecting and closes the link. reconnectEnabled is cleared first, so delayed
     * reconnects and connectionFailed stop scheduling. A running attempt is interrupted before
     * connection.disconnect; then ServiceHelper stops and the foreground notification is removed.
     */
    public void disconnect() {
        Log.d("skat", "doDisconnect");
        reconnectEnabled.set(false);
        if (connectionThread != null) {
            try {
                connectionThread.interrupt();
                // This waits for the connecting thread to finish before the connection is closed.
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
        ServiceHelper.stop(this);
        stopForeground(true);
    }

    /**
     * Ends the broadcast opened by getActiveListeners and drops one hold of stateLock. It can be
     * called with nothing open: both failures are caught, including the
     * IllegalMonitorStateException from unlock on a thread that does not hold the lock.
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

    /**
     * Tells listeners the active profile's name: for an id above 0 the name from profilesById, or
     * the unselected text when it is missing; for -1 the unselected text; for 0 nothing. Then it
     * proposes the nearest profile if none was proposed yet.
     */
    public void notifyProfileChanged() {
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
        // A profile is proposed only while none has been proposed and at least one profile
        // exists.
        if (!profileProposed && profiles.size() > 0) {
            proposeProfile();
        }
    }

    /**
     * Returns a copy of profiles ordered by distance. The position is currentLocation, else
     * lastLocation, else the last known GPS, then network, fix when a location permission is
     * granted. Profiles without a distance come first: distances 500, none and 120 sort as none,
     * 120, 500.
     */
    public List<Profile> getSortedProfiles() {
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
        // The list is new but holds the same Profile objects, so setDistance changes the profiles
        // in profiles too. Distances are metres from Location.distanceTo, and null when the
        // position is unknown.
        List<Profile> sortedProfiles = new ArrayList<>(profiles);
        for (Profile profile : sortedProfiles) {
            Location loc = new Location("");
            loc.setLatitude(profile.getLatitude());
            loc.setLongitude(profile.getLongitude());
            profile.setDistance(location != null ? Double.valueOf(location.distanceTo(loc)) : null);
        }
        Collections.sort(sortedProfiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile o1, Profile o2) {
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

    /**
     * Turns banDetails into lines. Known keys map to a string resource, unknown ones to an empty
     * reason. A value gives "reason: value", except admin, whose value becomes its own line after
     * "reason:". The order follows HashMap iteration, which is not defined.
     */
    public List<String> getBanReasons() {
        List<String> arr = new ArrayList<>();
        for(String key : banDetails.keySet()) {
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
            String value = banDetails.get(key);

            if(!StringUtils.isEmpty(value)) {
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
        // Each caller of this method follows its loop with finishBroadcasts().
        int len = beginCallbackBroadcast();
        // A failed begin gives len 0 and an empty list. The lock and broadcast stay open until the
        // caller's finishBroadcasts, so calls to listeners from different threads are serialized.
        ArrayList<ClientCallback> res = new ArrayList<ClientCallback>();
        for(int i = 0; i < len; i++) {
            try {
                res.add(listeners.getBroadcastItem(i));
            } catch(NullPointerException ex) {
            }

        }
        return res;
    }

    /**
     * synchronized on the service like getAllExtras and loadExtras, so reads wait while loadExtras
     * clears and refills the table.
     */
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
        // A null result from the table gives an empty list.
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
     * Version name from the package manager, read in onCreate; "0" before that or when the lookup
     * fails.
     */
    private String appVersion = "0";
    public String getAppVersion() {
        return  appVersion;
    }

    // обработчик интента
    public void handleIntent(Intent intent) {
        // Only chat.reply and chat.message are handled; a null intent, null action or other action
        // is ignored. Called from onStartCommand and for queued intents after SID.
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
            case "chat.message":
                chatManager.handleMessage(intent);
                break;
        }
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    /**
     * Cancels an order without a notice: plays the cancel sound and removes it with the reason as
     * status.
     */
    public void cancelOrder(Integer orderId, boolean reserved, Integer reason) throws RemoteException {
        cancelOrderNotify(orderId, reserved, reason, false);
    }

    /**
     * With notify, listeners first get the order-cancelled notice.
     */
    public void cancelOrderNotify(Integer orderId, boolean reserved, Integer reason, boolean notify) throws RemoteException {
        if(notify) {
            for(ClientCallback c : getActiveListeners()) {
                c.onNotice(getString(R.string.order_cancelled));
            }
            finishBroadcasts();
        }
        soundPlayer.play(R.raw.cancel);
        removeOrder(orderId, reserved, reason);
    }

    /**
     * Removes with noreload false, so if the order was current the first stored order becomes
     * current.
     */
    public void removeOrder(Integer orderId, boolean reserved, Integer reason) throws RemoteException {
        removeOrderNotify(orderId, reserved, reason, false);
    }

    // The order is finished with the given status; its callers have already told the listeners.
    public void completeOrder(Integer orderId, boolean reserved, Integer status) throws RemoteException {
        finishOrder(orderId, reserved, status, false);
    }

    /**
     * With notify set, listeners first get the final status (CMPLTOK tells them nothing itself),
     * then the order is removed like any other.
     */
    public void finishOrder(Integer orderId, boolean reserved, int status, boolean notify) throws RemoteException {
        if (notify) {
            for (ClientCallback c : getActiveListeners()) {
                c.onOrderStatusChanged(status);
            }
            finishBroadcasts();
        }
        removeOrder(orderId, reserved, status);
    }

    /**
     * Removes an order locally: drops it from the interceptor and database, resets the order state
     * and taxometer if it was current, tells listeners, rebroadcasts counts and, unless noreload,
     * makes the next stored order current. A null id does nothing.
     */
    public void removeOrderNotify(Integer orderId, boolean reserved, Integer reason, boolean noreload) throws RemoteException {
        if(orderId == null) { return; }

        // Removal runs under the same orderState lock as isOrderLocked and changeRate, so they
        // never see a half-removed order.
        synchronized(orderState) {
            detailsInterceptor.remove(orderId.toString());

            final Order activeOrder = orderState.current;
            // isActive must be computed before clear() below empties the current order.
            final boolean isActive = activeOrder != null && orderId.equals(activeOrder.getId());

            // The state is cleared, reset and saved, and the taxometer reset, before the database
            // delete.
            if(isActive) {
                orderState.clear();
                orderState.reset();
                orderState.save();
                taxometer.reset();
            }

            database.orders.delete(orderId);
            // A running taxometer still holding this order is detached from it.
            if(taxometer.isRunning() && taxometer.getOrder() != null) {
                if(orderId.equals(taxometer.getOrder().getId())) {
                    taxometer.setOrder(null);
                }
            }

            // activeOrderId is cleared only when that same reserved order is removed.
            if(reserved && this.activeOrderId != null && this.activeOrderId.equals(orderId)) {
                activeOrderId = null;
            }

            // A current order that is also reserved goes to the reserved branch and gets
            // onOrderCancelled instead.
            if(isActive && !reserved) {
                // Reason 100 reports the active order as completed, and any other reason as
                // removed. reason is unboxed here, so it must be non-null whenever an active order
                // is removed that is not reserved.
                if(reason == 100) {
                    for(ClientCallback c : getActiveListeners()) {
                        try {
                            c.onActiveOrderCompleted(false);
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for(ClientCallback c : getActiveListeners()) {
                        try {
                            c.onOrderRemoved(reason);
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                finishBroadcasts();
            } else if(reserved) {
                // A reserved order, current or not, gets onOrderCancelled with its id; a
                // non-reserved order that was not current gets no callback.
                for(ClientCallback c : getActiveListeners()) {
                    try {
                        c.onOrderCancelled(orderId);
                    } catch(RemoteException e) {
                        e.printStackTrace();
                    }
                }
                finishBroadcasts();
            }

            // Counts are sent for any removal with an id, before a next order is set.
            notifyOrderCounts();

            // The first stored order becomes the new active one. With no orders left, mode and
            // orderMode both return to 1. Passing noreload skips this.
            if(isActive && !noreload) {
                // Загружаем новое активное состояние
                Order newActiveOrder = database.orders.getFirst();
                // The next order is set with notSend true, so no $RCV goes out.
                if(newActiveOrder != null) setCurrentOrder(newActiveOrder, true);
                else {
                    // With no stored order left, both modes go to 1, and a forced region check may
                    // send $AUTOREG at once.
                    orderState.mode = orderMode = 1;
                    checkRegionEntry(true);
                }
            }
        }
    }


    /**
     * Reads orderState.current without the lock; code that needs a stable order holds orderState's
     * monitor around the call.
     */
    public boolean hasActiveOrder() { return orderState.current != null; }

    public void notifyBan(int minutes) throws RemoteException {
        for(ClientCallback c : getActiveListeners()) {
            c.onBan(minutes);
        }
        finishBroadcasts();
    }


    /**
     * Proposes the nearest profile unless an order is set. If the nearest has no start time or is
     * already active, it is marked proposed and nothing is sent. Otherwise each listener is asked;
     * profileProposed is set inside the loop, so with no listeners bound it stays false and a
     * later call tries again.
     */
    public void proposeProfile() {
        if(orderState.current != null) return;

        List<Profile> profiles = getSortedProfiles();

        if(profiles.size() > 0) {
            Profile p = profiles.get(0);

            if(p.getStartTime() == null || p.getId().equals(activeProfileId)) {
                profileProposed = true;
                return;
            }

            Log.d("skat", "Propose: " + p.getStartTime().toString() + " " + p.getName());
            for(ClientCallback c : getActiveListeners()) {
                profileProposed = true;
                try {
                    c.onProfileProposed(p.getName(), p.getId());
                } catch(RemoteException e) {
                    e.printStackTrace();
                }
            }
            finishBroadcasts();
        }

    }

    /**
     * Sends the reserved count, the proposed and queued counts, and the pickup text of the first
     * stored order when any proposed order exists.
     */
    public void notifyOrderCounts() {
        int propCount = database.orders.getProposed().size();
        int queueCount = database.orders.getQueued().size();

        Order firstOrder = null;
        if (propCount > 0) {
            firstOrder = database.orders.getFirst();
        }

        String firstOrderAddress = null;
        if(firstOrder != null) {
            Place a = firstOrder.getSource();
            if (a != null) {
                firstOrderAddress = a.toString();
            }
        }
        for(ClientCallback c : getActiveListeners()) {
            try {
                c.onReservedOrderCount(this.reservedOrderCount);
                c.onOrderCountsChanged(propCount, queueCount, firstOrderAddress);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        finishBroadcasts();
    }

    public void notifyMessage(String message, String title, String header) throws RemoteException {
        for(ClientCallback c : getActiveListeners()) {
            c.onMessage(message, title, header);
        }
        finishBroadcasts();
    }


    /**
     * Reads the lock flag under orderState's monitor, so a removal on another thread is not seen
     * halfway.
     */
    public boolean isOrderLocked() {
        synchronized(orderState) {
            return orderState.current != null && orderState.current.isLocked();
        }
    }

    /**
     * The text is dropped without notice when there is no connection.
     */
    public void sendCommand(String text) {
        if(connection != null) {
            connection.send(text);
        }
    }

    public void changeRate(Integer rateId) {
        synchronized(orderState) {
            if(!hasActiveOrder()) return;

            orderState.setChangedRateId(rateId);
            orderState.save();

            // Locale.ENGLISH keeps the text the same on any device locale. Order 42 with rate 1
            // gives "$CHRATE;42;1", and a null rate prints "null".
            sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                    orderState.current.getId(), rateId));
        }
    }
    /**
     * Sends with the first field encoded and returns the encoded value.
     */
    public String sendEncoded(String first, String second) {
        return sendEncodedOptionally(first, second, true);
    }

    /**
     * With encode false, the first field is sent empty. Fields always go in the order encoded
     * first, plain first, second, and the returned value equals the first field sent.
     */
    public String sendEncodedOptionally(String first, String second, boolean encode) {
        String eFirst;
        if(encode) {
            eFirst = encoder.encode(first);
        } else {
            eFirst = "";
        }
        List<String> fields = new ArrayList<>();
        fields.add(eFirst);
        fields.add(first);
        fields.add(second);
        // Fields go with an empty tag: "abc" and "x" with encode false are sent as "", "abc", "x".
        connection.sendFields("", fields.toArray(new String[0]));
        return eFirst;
    }

    /**
     * Returns the binder made in onCreate, the same object for each bind.
     */
    @Override
    public IBinder onBind(Intent t) {
        return binder;
    }

    /**
     * Sets up in a fixed order: lock and database, preferences and device id, location updates,
     * sounds, taxometer and restored order, regions and rates, order helpers, connection, wake
     * lock and GPS timer. The lock must exist before location setup, whose SecurityException path
     * broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHelper.init(this);
        stateLock = new ReentrantLock();

        Log.d("skat", "Инициализируем службу СКАТ");
        database = AppDatabase.getInstance(this.getApplicationContext());
        geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
        asyncTask = new AddressLookupTask();
        chatManager = new ChatManager(this, database, chatCallbacks);

        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction(Intent.ACTION_TIME_TICK);
        intFilt.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intFilt.addAction(Intent.ACTION_TIME_CHANGED);

        createBinder();

        try {
            // versionName is kept for getAppVersion.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing uuid reads as "0" and leads to a new random UUID being stored.
        deviceUuid = preferences.getString("uuid", "0");
        if(deviceUuid.equals("0")) {
            Log.d("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // free_timeout is a string preference; a non-numeric value throws here in onCreate.
        freeTimeout = Integer.valueOf(preferences.getString("free_timeout", "10"));
        newResordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");

        Log.d("skat", "Идентификатор устройства UUID " + deviceUuid);

        Log.d("skat", "Проверяем доступность GPS");

        // When LOCATION_PROVIDERS_ALLOWED does not list gps, a broadcast is sent to the system
        // settings widget provider.
        String asw = Settings.Secure.getString(
                this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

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
            // GPS updates at any interval and distance; network updates at most once a second and
            // after 10 m. Both arrive in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10f, this);
            locationManager.addGpsStatusListener(this);

        } catch(SecurityException t) {
            // Without location permission, bound listeners get an error text; any other failure
            // only shows a toast.
            for(ClientCallback c : getActiveListeners()) {
                try {
                    c.onError(getString(R.string.insufficient_permissions));
                } catch(RemoteException e1) {
                    e1.printStackTrace();
                }
            }
            finishBroadcasts();

        } catch(Exception r) {
            Log.d("skat", "GPS отсутствует");
            Toast.makeText(getApplicationContext(), "В вашем устройстве отсутствует GPS премник", Toast.LENGTH_LONG).show();
        }

        soundPlayer = new SoundPlayer(this);

        Log.d("skat", "Инициализируем таксометр");
        taxometer = new Taxometer(this);
        // Created after the taxometer, since restoring a saved order below loads taxometer state
        // and may start it.
        orderState = new OrderState(this, database);
        // A saved order is restored: orderMode takes the saved mode. The taxometer is restarted
        // only for status 4, which the log names IN_PROCESS.
        synchronized(orderState) {
            if(hasActiveOrder()) {
                // Поднимаем статус заказа и возвращаем его таксометру
                Log.d("skat", String.format("Был сохранен заказ %s. Статус %d", orderState.current.getId(), orderState.current.getStatus()));
                orderMode = orderState.mode;
                orderStatus = orderState.current.getStatus();
                Log.d("skat", "Order is active. Loading Taxometr state");
                taxometer.loadState();
                if(orderStatus != null && orderStatus == 4) {
                    Log.d("skat", "Order is IN_PROCESS, starting Taxometr");
                    taxometer.start(orderState.current, false);
                }
            }
        }

        Log.d("skat", "Загружаем стоянки");
        // Regions come from the saved file here; a fresh list arrives later with RGNSLST.
        loadRegions();

        // A failed tariff load sets ratesRequested and a failed rate-region load sets
        // rateRegionsRequested, so the next SID asks the server for them.
        if(!taxometer.loadTariffs()) {
            Log.i("skat", "Загрузить тарифы не удалось");
            this.ratesRequested = true;
        } else {
            Log.i("skat", "тарифы загружены успешно");
            ratesKey = taxometer.tariffsKey;
        }

        if(!taxometer.rateRegions.load()) {
            Log.i("skat", "Загрузить районы тарифов не удалось");
            this.rateRegionsRequested = true;
        } else {
            Log.i("skat", "районы тарифов загружены успешно");
        }

        Log.d("skat", "Инициализируем службы заказа");
        detailsInterceptor = new OrderDetailsInterceptor(this);
        runOrderOffers = new RunOrderOffers(this);

        notifier = new Notifier(this, database);

        // The connection is made after the order helpers; onStart wires its listeners and
        // connects.
        createConnection();
        Log.d("skat", "Служба создана");

        try {
            // Acquired without a timeout and held until onDestroy; a failure is only logged.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            wakeLock.acquire();
        } catch(Exception rrr) {
            Log.d("skat", "Ошибка запрета засыпания");
        }

        // gps_interval in seconds, "30" by default, giving a 30000 ms first delay and period.
        Integer interval = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsSendTask(), interval, interval);
        ServiceHelper.init(this);
    }

    /**
     * Location updates are removed first; then the order state is saved, the timer cancelled, the
     * taxometer shut down, the state closed and the wake lock released.
     */
    @Override
    public void onDestroy() {
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
        super.onDestroy();
        this.orderState.save();
        gpsTimer.cancel();
        taxometer.shutdown();
        orderState.close();
        try {
            if(wakeLock.isHeld()) wakeLock.release();
        } catch(Exception r) {
            Log.d("skat", "Ошибка отмены запрета сна");
        }
    }

    /**
     * Tracks the GPS fix for the taxometer: first fix sets it, stop clears it, and a satellite
     * update keeps it only if the last GPS location came under 5 s ago (3 s gives true, 7 s
     * false).
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch(event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsFixed = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gpsFixed = (SystemClock.elapsedRealtime() - lastGpsFixTime) < 5000;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsFixed = false;
                break;
        }
        // Оповещаем таксометр о фиксации позиции
        taxometer.setGpsFixed(gpsFixed);
    }

    /**
     * Network fixes only update lastLocation. Other fixes become currentLocation, mark the fix,
     * feed a running taxometer, start the one-time address lookup and check region entry. Null and
     * mock locations are dropped, mock ones with a toast.
     */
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
            if(asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                asyncTask.execute();
            }
            checkRegionEntry(false);
        }
    }

    /**
     * Runs once per instance: sets state 1, wires the command listener, preference listener and
     * connection callback, tags crash reports with the servers, and connects when mainServer is
     * set and asklogin is off. With asklogin on, setCredentials starts the connection.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        if (started) return;
        started = true;
        super.onStart(intent, startid);
        setServiceState(1);

        // The command listener is installed before connect, so the first commands, such as SID,
        // are handled.
        registerCommandListener();
        setupPreferenceListener();
        setupConnectionCallback();
        if (preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", preferences.getString("reservServer", ""));
        }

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
            // Intents wait for SID to replay them; a null intent, as on a sticky restart, is
            // queued too and later ignored by handleIntent.
            pendingIntents.add(intent);
        }
        // The base implementation calls onStart, so the first start command runs the one-time
        // setup after its intent was handled or queued.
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

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sends a tagged JSON request; the connection calls callback with the reply.
     */
    public void sendRequest(String tag, JSONObject data, ServerCallback callback) {


        connection.send(tag, data, callback);

    }


    /**
     * When the app's task is removed, an alarm restarts this service 1 s later through a one-shot
     * PendingIntent. ELAPSED_REALTIME does not wake the device, so a sleeping device gets it when
     * it wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w("skatService", "onTaskRemoved");


        PendingIntent restartPendingIntent = PendingIntent.getService(this, 1, new Intent(this, this.getClass()), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
    }


    /**
     * Runs on gpsTimer. A $GPS line is always sent: the fresh position, the last known one, or
     * "$GPS;0;0". While the taxometer runs on an order, a track is sent even without a fix,
     * provided some location exists.
     */
    private class GpsSendTask extends TimerTask {



        /**
         * Runs on the Timer thread and reads the location and order fields without locking.
         */
        @Override
        public void run() {
            Order currentOrder = orderState.current;
            // Without a GPS fix, lastLocation is sent if known, otherwise $GPS;0;0.
            if (currentLocation == null || gpsFixed == false) {
                Log.d("skat", "нет координаты GPS");

                if (lastLocation != null) {
                    sendCommand(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getSpeed(), lastLocation.getBearing()));
                } else {
                    sendCommand("$GPS;0;0");
                }
                if (currentLocation != null && taxometer.isRunning() && currentOrder != null) {
                    sendTrack();
                }
                return;
            }
            // Longitude comes before latitude: longitude 10.5, latitude 20.25, speed 0 and bearing
            // 0 give $GPS;10.500000;20.250000;0.000000;0.000000.
            sendCommand(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", currentLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getSpeed(), currentLocation.getBearing()));

            // Without an order nothing more is sent; with one, $TRACK follows while the taxometer
            // runs.
            if (currentOrder == null) return;

            // Пытаемся обработать состояние таксометра
            if (taxometer.isRunning()) {
                sendTrack();
            }
        }
    }

    /**
     * Looks up the country, admin area and locality of currentLocation at most once a day and
     * stores the text as location_address.
     */
    private class AddressLookupTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // onLocationChanged sets currentLocation before the first execute, so it is present
            // when this runs.
            Location location = currentLocation;
            // last_location_date is stored in seconds as an int; 0 means no lookup yet.
            Integer lastDate = preferences.getInt("last_location_date", 0);
            Date date = null;
            if (lastDate != 0) {
                date = new Date();
                // Дата хранится в секундах
                date.setTime(lastDate * 1000L);
            }
            Calendar dayAgo = Calendar.getInstance();
            dayAgo.add(Calendar.DATE, -1);
            // A lookup runs when there is no date or the date is more than a day old.
            if (date == null || date.before(dayAgo.getTime())) {
                try {
                    // One result is requested; an empty result returns without storing anything.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() <= 0) {
                        return "";
                    }
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String adminArea = address.getAdminArea();
                    // Format: country code, then admin area and locality, as in "XX, Area, Town",
                    // or "XX, Town" without an admin area.
                    String region = adminArea != null ? adminArea + ", " + locality : locality;
                    String locationAddress = address.getCountryCode() + ", " + region;
                    Date now = new Date();
                    // A changed address is stored with the date and the push token sent again;
                    // storing it also fires the preference listener, which forwards it. An
                    // unchanged address only refreshes the date.
                    if (!preferences.getString("location_address", "").equals(locationAddress)) {
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("location_address", locationAddress);
                            editor.putInt("last_location_date", (int) (now.getTime() / 1000));
                            editor.apply();
                            FCMessagingService.sendTokenToServer(getApplicationContext(), true);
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
     * The caller must ensure that orderState.current and currentLocation are not null. The field
     * order of $TRACK is fixed and read positionally.
     */
    public void sendTrack() {
        // Fields in order: order id, longitude, latitude, taxometer state, speed, bearing,
        // distance, wait time, trip time, idle time, cost.
        sendCommand(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", orderState.current.getId(),
                currentLocation.getLongitude(), currentLocation.getLatitude(), taxometer.getState(), currentLocation.getSpeed(), currentLocation.getBearing(), taxometer.getDistance(), taxometer.getWaitTime(), taxometer.getTripTime(), taxometer.getIdleTime(), taxometer.getCost()));
    }

    /**
     * Sets the order and sends $RCV for it.
     */
    public void setCurrentOrder(Order order) throws RemoteException {
        setCurrentOrder(order, false);
    }

    /**
     * Makes order current. null clears the state and notifies listeners. With the taxometer
     * running, a different order is rejected with $RJCT;id;BUSY_SAO and the method returns.
     * Otherwise the state is rebuilt under the lock, the main activity comes forward, listeners
     * get the order, the rate is applied and countdowns are restored from stored times.
     */
    public void setCurrentOrder(Order order, boolean notSend) throws RemoteException {
        Log.d("skat", "Установка активного заказа");
        if (order == null) {
            orderState.clear();
            for (ClientCallback listener : getActiveListeners()) {
                listener.onCurrentOrderReset(null); // Обнуляем заказ
            }
            finishBroadcasts();
            return;
        }

        // timeselect_timeout, "15" by default, is the countdown for an order still awaiting
        // confirmation.
        int predWait = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));

        // An unconfirmed order is saved with status 5 before the taxometer check, so a rejected
        // order is stored that way too.
        if (order.isConfirmed() == false) {
            order.setStatus(5);
            database.orders.save(order.data);
        }
        Integer order_id = order.getId();
        Rate rate = order.getRate();
        awaitingOrder = false;
        if (taxometer.isRunning()) {
            Log.d("skat", "Запущен таксометр, игнорируем заказ");
            if (!order_id.equals(orderState.getOrderId())) {
                Log.d("skat", "Отклоняем заказ [C]");
                if (!notSend) {
                    sendCommand("$RCV;" + order_id);
                }
                // $RCV goes first unless notSend, then the rejection; listeners hear only when the
                // current order is in progress.
                sendCommand(String.format("$RJCT;%s;BUSY_SAO", order_id));
                if (orderState.current.isInProgress() == true) {
                    for (ClientCallback listener : getActiveListeners()) {
                        try {
                            listener.onOrderRejected(String.format(getString(R.string.already_on_order), order.getId(), orderState.current.getId()));
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                    finishBroadcasts();
                }
            }
            return;
        }

        // Taking an order leaves the queue, and any playing sound stops.
        queueRegionId = queuePosition = null;

        soundPlayer.stop();


        synchronized (orderState) {
            orderState.reset();
            orderState.update(order);
            orderMode = orderState.mode = 11;
            if (order.isConfirmed() == true) {
                Log.d("skat", "Заказ уже подтвержден, таймер не запускаем");
                // A confirmed order with no status, 5 or 1 moves to 2; statuses 3 and 11 start a
                // pause.
                if (orderState.current.getStatus() == null || orderState.current.getStatus() == 5 || orderState.current.getStatus() == 1) {
                    setOrderStatus(2);
                }
                if (orderState.current.getStatus() != null && (orderState.current.getStatus() == 3 || orderState.current.getStatus() == 11)) {
                    orderState.startPause();
                }

            } else {
                // An unconfirmed order is marked not accepted and starts the countdown and the
                // confirm timer.
                orderState.accepted = false;
                orderState.setCountdown(predWait);
                orderState.startCountdown();
                orderState.startConfirmTimer();
            }
            orderState.save();
            if (!notSend) {
                sendCommand("$RCV;" + order_id);
            }
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service;
            // REORDER_TO_FRONT brings an existing instance forward.
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Log.d("skat", "Запускаем активити");
            startActivity(intent);

            if (order.getWaypoints() != null) {
                JSONArray routeData = new JSONArray();
                for (Place point : order.getWaypoints()) {
                    routeData.put(point.toJson());
                }
            }

            for (ClientCallback listener : getActiveListeners()) { // Сообщаем, что у нас появился активный заказ
                listener.onCurrentOrderSet(order); // Заносим заказ
            }
            finishBroadcasts();
            // applyRate resets the taxometer and loads the order's rate; a null rate is ignored
            // there.
            applyRate(rate);
            Integer state = orderState.current.getStatus();
            if (state == null) return;
            // Status 11 counts the free wait from the arrival time: freeTimeout 10 and an arrival
            // 130 s ago give 470. Status 10 counts from the notify time against the order's
            // timeout minutes, or goes negative without one: 50 s after notify gives -50.
            if (state == 10 || state == 11) {
                DateTime now = DateTime.now();
                if (state == 11) {
                    int secondsBetween = Seconds.secondsBetween(new DateTime(orderState.current.getArrivedAt()), now).getSeconds();
                    orderState.setCountdown(freeTimeout * 60 - secondsBetween);
                    orderState.startPause();
                }
                if (state == 10) {
                    int secondsBetween = Seconds.secondsBetween(new DateTime(orderState.current.getNotifiedAt()), now).getSeconds();
                    if (orderState.current.getTimeoutMinutes() != null) orderState.setCountdown(orderState.current.getTimeoutMinutes() * 60 - secondsBetween);
                    else orderState.setCountdown(-secondsBetween);
                }
                orderState.startCountdown();
                soundPlayer.play(R.raw.confirm);
            }
            // Status 60 with a postpone time and timeout: a 5-minute timeout postponed 100 s ago
            // gives 200.
            if (state == 60 && orderState.current.getPostponeTime() != null && orderState.current.getTimeoutMinutes() != null) {
                int postponeSeconds = Seconds.secondsBetween(new DateTime(orderState.current.getPostponeTime()), DateTime.now()).getSeconds();
                orderState.setCountdown(orderState.current.getTimeoutMinutes() * 60 - postponeSeconds);
                orderState.startCountdown();
                soundPlayer.play(R.raw.confirm);
            }
        }


    }

    /**
     * Asks the server for profile_id. Success stores it and notifies listeners; an error shows the
     * first server message for ProfileException, else the generic change-error text.
     */
    public void setProfile(final int profile_id) {
        connection.sendValue("SETPROFILE", profile_id, new ServerCallback() {
            @Override
            public void onResult(String tag, String error, List<String> mess) {
                if (error == null) {
                    activeProfileId = profile_id;
                    notifyProfileChanged();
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
                    finishBroadcasts();

                }
            }
        });
    }


    /**
     * Replaces the ban details. Non-empty details play a sound and show the message followed by
     * the reasons, joined by newlines: message M and {"balance":"-50"} show M, then the balance
     * reason with ": -50". Empty or null details only update ServiceHelper. A JSON error partway
     * keeps the keys read so far.
     */
    public void updateBan(String message, JSONObject details) {
        banDetails.clear();
        if (details != null && details.length() != 0) {
            try {
                for (Iterator<String> it = details.keys(); it.hasNext(); ) {
                    String key = it.next();
                    banDetails.put(key, details.isNull(key) ? null : details.getString(key));
                }
            } catch (JSONException ex1) {
            }
            soundPlayer.play(R.raw.sms);
            ServiceHelper.update(this);
            List<String> mess = getBanReasons();
            if (!StringUtils.isEmpty(message)) {
                mess.add(0, message);
            }

            try {
                for (ClientCallback listener : getActiveListeners()) {
                    listener.onServerMessage(StringUtils.join(mess, "\n"));
                }
            } catch (RemoteException ex1) {

            } finally {
                finishBroadcasts();
            }
        } else {
            ServiceHelper.update(this);
        }

    }

    /**
     * Stores the connection state and passes the service to ServiceHelper.update.
     */
    public void setServiceState(int serviceState) {
        connectionState = serviceState;
        ServiceHelper.update(this);
    }

    /**
     * Rebuilds the global extras table from JSON: it is cleared first, then each extra is
     * inserted, priced by the taxometer when it has a formula. A JSON error keeps the extras
     * inserted before it.
     */
    public synchronized void loadExtras(String extras) {
        database.globalExtras.clear();
        try {
            JSONArray extrasJSON = new JSONArray(extras);
            for (int i = 0; i < extrasJSON.length(); i++) {
                GlobalExtra extra = new GlobalExtra(extrasJSON.getJSONObject(i));
                if (extra.getFormula() != null) extra.setPrice(taxometer.evaluate(extra.getFormula()));
                database.globalExtras.insert(extra.data);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts a stored order into orderState without the other steps of setCurrentOrder: no $RCV,
     * timers, save or broadcast.
     */
    public void loadPreliminaryOrder(int orderId) throws RemoteException {
        Log.d("skat", "Устанавливаем текущий предварительный заказ из активити: " + orderId);
        Order prelOrder = database.orders.findOrder(orderId);
        if (prelOrder != null) {
            orderState.update(prelOrder);
        } else {
            Log.d("skat", "Предварительный заказ не найден в списке");
        }

    }

    public void notifyOrderChanged(Order currentOrder) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            listener.onOrderChanged(currentOrder);
        }
        finishBroadcasts();
    }

    public void notifyTaxometrResult(Order currentOrder, TaxometrResult result, int state) throws RemoteException {
        for (ClientCallback listener : getActiveListeners()) {
            listener.onTaxometrResult(currentOrder, result, state);
        }
        finishBroadcasts();
    }

    /**
     * The cast to T is unchecked and erased, so thrown is thrown as is; where T is inferred as
     * RuntimeException, a checked exception passes without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
