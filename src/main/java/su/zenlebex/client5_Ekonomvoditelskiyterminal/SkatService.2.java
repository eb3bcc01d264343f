package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.Database;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.FCMessagingService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.fcm.Topics;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Client;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.PriorityLevel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.User;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.record.SelfOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatuses;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.support.ServiceExtension;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.Utils;

/**
 * Background service that owns the server connection and the driver's session state. It also
 * receives location updates and GPS status changes. Server commands are dispatched by the listener
 * installed in registerCommandListener.
 */
public class SkatService extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Taken from the first parameter of every RTS command, just before that command's rates are
     * written to the encrypted "rates" file. It is static, so it belongs to the class rather than
     * to one service instance.
     */
    static String ratesKey;

    /**
     * Replaced only when REQUEST_SESSION_INIT carries a third parameter that parses as JSON.
     * Otherwise the object from an earlier request stays in place.
     */
    private JSONObject sessionInitJson;

    /**
     * Lookup task used for addresses.
     */
    private AddressLookupTask asyncTask;

    public SkatConnection connection;

    public ServiceExtension extension;

    /**
     * Held to keep the device awake while the service works.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Cleared at the start of every SERVERINFO. It stays null when the payload cannot be parsed.
     */
    public Version serverVersion;

    private LocationManager locationManager;

    /**
     * Latest position reported to the service.
     */
    public Location currentLocation;

    /**
     * Previous position, kept for comparison with the current one.
     */
    private Location lastLocation;

    /**
     * Recreated on every SETTINGS command with the interval from "gps_interval". The old timer is
     * cancelled first so only one send task runs.
     */
    private Timer gpsTimer;

    public Taxometer taxometer;

    /**
     * Time of the last GPS fix.
     */
    private long lastGpsFixTime;

    public SoundPlayer soundPlayer;

    /**
     * Gets the first chance at ORDDETAILS and EXCHANGEORDERDETAILS payloads. When intercept
     * returns true, the command is not applied to any order.
     */
    public OrderDetailsInterceptor detailsInterceptor;

    public Database database;

    /**
     * Lock for service state.
     */
    private Lock stateLock;

    public SharedPreferences preferences;

    public boolean enabled;

    /**
     * Used as the monitor for every read-modify-write of the current order in the command handlers
     * below.
     */
    public OrderState orderState;

    public String statusText;

    /**
     * Geocoder used for address work.
     */
    private Geocoder geocoder;

    /**
     * Raw first parameter of the last EXTRAS command, kept so it can be parsed again with
     * parseExtras.
     */
    private String extrasData;

    // Delayed order times request flag
    protected boolean orderTimesRequested;
    // Delayed rate regions request flag
    protected boolean rateRegionsRequested;
    // Order status before the latest server update
    protected Integer previousOrderStatus;

    /**
     * Receives orders from ORDONRUNJSON, but only while the taxometer is running. At other times
     * those orders are dropped.
     */
    public RunOrderOffers runOrderOffers;

    /**
     * Reset to "" on every REQUEST_SESSION_INIT, then overwritten from the first parameter when
     * the command has one.
     */
    private String sessionToken;

    /**
     * Reset to 0.0 together with sessionToken, then read from the second parameter of
     * REQUEST_SESSION_INIT.
     */
    private Double gpsAccuracy;

    /**
     * Created while the service is constructed, so it is bound to that thread's looper. Android
     * builds services on the main thread, which makes it usable for toasts.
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
     * Read by the F handler: the free-order sound is not played while this equals 11.
     */
    protected int orderStatus = 0;

    /**
     * Kept atomic so it can be read and set from more than one thread.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * After SID it is 2 for a plain connection and 3 for a secure one. Every change is pushed to
     * listeners through onConnectionStateChanged.
     */
    public int connectionState = 0;

    /**
     * KICK always disconnects, but reconnects only when this is set. Atomic because it is read
     * from the command thread.
     */
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);

    /**
     * Seconds to wait between reconnect attempts.
     */
    private int reconnectDelaySeconds = 5;

    /**
     * Last count received in RESORDS. The reserved-orders sound plays only when a new count is
     * higher than this one, e.g. 2 then 3 plays, 3 then 2 stays silent.
     */
    public int reservedOrderCount = 0;

    /**
     * Newline-separated entries of the form "sender < text", appended by the SMS handler with no
     * leading newline on the first entry.
     */
    public String smsLog = "";

    /**
     * Client-side callbacks, listed as getActiveListeners elsewhere in this class.
     * RemoteCallbackList drops entries whose process dies.
     */
    public RemoteCallbackList<ClientCallback> listeners = new RemoteCallbackList<>();
    public RemoteCallbackList<StatusCallback> statusCallbacks = new RemoteCallbackList<>();
    /**
     * Every command that reaches the end of handleCommand is forwarded to these. A branch that
     * returns early is not forwarded.
     */
    public RemoteCallbackList<CommandCallback> commandCallbacks = new RemoteCallbackList<>();

    /**
     * Cleared as soon as an ORDJSON arrives, whether the order is then accepted or rejected.
     */
    public boolean awaitingOrder = false;

    /**
     * Number of announcements, set from ADS.
     */
    public int adsCount = 0;

    /**
     * Kept as the raw string the server sent, without numeric parsing.
     */
    public String balance = "0";

    /**
     * Parsed from PREPAIDTIME. A non-numeric value throws, and onCommand catches it before
     * listeners are told.
     */
    public int prepaidTime = 0;

    /**
     * Created on the first BONUSACCOUNT; later commands only update its balance.
     */
    private BonusAccount bonusAccount = null;

    private String stateCode = "0";

    /**
     * Cleared and refilled on each SERVERINFO. The "cmd.dordsjson" entry picks the JSON form for
     * offline orders sent after SID.
     */
    public List<String> features = new ArrayList<>();

    public boolean autoAccept = true;

    /**
     * True after UPDRESORD. On the old reservation protocol, RESORD sets it to whether the booking
     * counts as new.
     */
    public boolean bookingUpdated = false;

    /**
     * CMPLTOK compares its order id with this value to decide the reserved flag passed to
     * finishOrder.
     */
    public Integer activeOrderId = null;

    public long lastCommandTime = 0L;

    /**
     * Whether a GPS fix has been obtained.
     */
    private boolean gpsFixed = false;

    /**
     * Each access in RGN, Q and F synchronizes on this instance. Code that touches it elsewhere
     * must do the same.
     */
    public final SparseArray<ClientSession> regionsById = new SparseArray<>();

    // Queue position reported by the server: region and place in it
    public Integer queueRegionId = null;
    /**
     * Both queue fields are set by POS and reset to null by UNREG and DORD.
     */
    public Integer queuePosition = null;

    /**
     * Replaced from the taxometer after order details arrive. Status 11 turns it into a countdown
     * in seconds, e.g. 10 minutes gives 600.
     */
    public int arrivalMinutes = 10;

    // At least 1 minute by default
    public Integer confirmMinutes = 1;

    /**
     * SETTINGS stores these keys as booleans, true only for the value "1". Any other key is stored
     * as a string.
     */
    private String[] booleanSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};

    /**
     * Listeners hear about it only when BUSYSTATE actually changes the value.
     */
    public boolean busy = false;

    /**
     * Recomputed after every SETTINGS: true only when "new_resord_protocol" is "1". It selects
     * onReservedOrder over onReservedOrderOffer.
     */
    public boolean newResordProtocol = false;

    /**
     * Final and used as its own lock. The POLYGONS handler clears and refills it in place instead
     * of replacing the reference.
     */
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();

    /**
     * Date of the last reservation.
     */
    private Date lastReservedDate = null;

    /**
     * Built from USR_CODE.
     */
    public User currentUser = null;

    /**
     * Cleared whenever a ban arrives without parsable JSON details.
     */
    private Map<String, String> banDetails = new HashMap<>();

    // Currently being banned
    public boolean banned = false;

    // Intent queue that arrived prior to connection
    public List<Intent> pendingIntents = new ArrayList<>();

    /**
     * optInt yields -1 when PROFILESTATUS has no "active" field, which is shown as the
     * unselected-profile text. It is 0 before the first PROFILESTATUS.
     */
    public int activeProfileId = 0;

    /**
     * Rebuilt from each PROFILESTATUS together with profilesById, which maps the same profiles by
     * id.
     */
    public List<Profile> profiles = new ArrayList<>();

    public SparseArray<Profile> profilesById = new SparseArray<>();

    /**
     * After SID, the saved profile is restored only while this is false and at least one profile
     * is known.
     */
    private boolean profileSelected = false;

    /**
     * Installs the single dispatcher for server commands on the connection. The checks in
     * handleCommand are separate ifs, not else-ifs, so a name matches at most one branch only
     * because the names differ. A return inside any branch also skips forwarding to
     * commandCallbacks at the end.
     */
    private void registerCommandListener() {
        CommandListener listener = new CommandListener() {
            // Handles every command pushed by the server
            @SuppressLint("StringFormatInvalid")
            private void handleCommand(SkatCommand command) throws RemoteException, JSONException {
                // Version and features are reset before parsing, so a bad payload leaves them null
                // and empty instead of stale. Features are read after the version, so a missing
                // version also leaves the feature list empty.
                if (command.is("SERVERINFO")) {
                    SkatService service = SkatService.this;
                    service.serverVersion = null;
                    service.features.clear();
                    try {
                        JSONObject object = new JSONObject(command.getParams().get(0));
                        String string = object.getString("version");
                        SkatService.this.serverVersion = Version.f(string);
                        JSONArray jsonArray = object.getJSONArray("features");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            SkatService.this.features.add(jsonArray.getString(i1));
                        }
                    } catch (JSONException e1) {
                        Log.e("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    }
                }
                // The payload is JSON with an optional "active" id and an "available" array of
                // profiles.
                if (command.is("PROFILESTATUS")) {
                    String s = command.getParams().get(0);
                    try {
                        JSONObject object = new JSONObject(s);
                        SkatService.this.activeProfileId = object.optInt("active", -1);
                        JSONArray jsonArray = object.getJSONArray("available");
                        List<Profile> list = new ArrayList<>();
                        // The map is emptied before the loop, while the list is swapped in only
                        // after the whole array has been read.
                        SkatService.this.profilesById.clear();
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            Profile profile = new Profile(jsonArray.getJSONObject(i1));
                            list.add(profile);
                            SkatService.this.profilesById.put(profile.getId(), profile);
                        }
                        SkatService service = SkatService.this;
                        service.profiles = list;
                        int activeId = service.activeProfileId;
                        // With activeId -1 the localized unselected label is shown. The second
                        // argument of onProfileChanged is true only when more than one profile
                        // exists.
                        String profileName = activeId == -1
                                ? service.getString(R.string.profile_unselected)
                                : service.profilesById.get(activeId).getName();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onProfileChanged(profileName, SkatService.this.profiles.size() > 1);
                        }
                        SkatService.this.notifyUi();
                    } catch (JSONException e1) {
                        Log.e("skat", "Unable to retrieve profile data");
                    }
                }
                // SID marks a started session. The order matters: the connection is told first,
                // then the state and the session id are stored, then listeners are notified. A
                // pending driver order is registered before sessionReady is set and the deferred
                // and routine requests go out.
                if (command.is("SID")) {
                    SkatService.this.connection.onSessionStarted();
                    SkatService service = SkatService.this;
                    // 3 means a secure session, 2 a plain one. Listeners receive this value right
                    // below.
                    service.setServiceState(service.connection.isSecure() ? 3 : 2);
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    // Stored so the session can be resumed. ERR "sessionerror" blanks it again.
                    editor.putString("sid", command.getParams().get(0));
                    editor.apply();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onConnectionStateChanged(SkatService.this.connectionState);
                    }
                    SkatService.this.notifyUi();
                    // Held on orderState so the current order cannot change between the check and
                    // the read.
                    synchronized (SkatService.this.orderState) {
                        if (SkatService.this.hasActiveOrder()) {
                            Order current = SkatService.this.orderState.current;
                            // A driver-made order not yet sent to the server is registered now
                            if (current.isDriverOrder() && !current.isDriverOrderSent()) {
                                // Registers the order the driver created locally with its meter
                                // rate, e.g. rate 7 gives
                                // $DORD;{"attributes":{"tariff":{"id":7}}}. The server answers
                                // with DORD.
                                SkatService.this.sendCommand("$DORD;"
                                        + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        Integer.valueOf(SkatService.this.taxometer.getRateId())));
                            }
                        }
                    }
                    SkatService service1 = SkatService.this;
                    // Set before the deferred requests below, whose flags were raised while no
                    // session was ready.
                    service1.sessionReady = true;
                    if (service1.regionsRequested) {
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
                    SkatService service2 = SkatService.this;
                    if (service2.orderTimesRequested) {
                        service2.sendCommand("$GETORDERTIMES");
                    }
                    SkatService service3 = SkatService.this;
                    if (service3.rateRegionsRequested) {
                        service3.sendCommand("$GETRATEREGIONS");
                    }
                    // Settings are fetched only while no "ping_timeout" has been stored, that is,
                    // until a SETTINGS carrying that key has been saved.
                    if (SkatService.this.preferences.getString("ping_timeout", "").equals("")) {
                        SkatService.this.sendCommand("$GETSETTINGS");
                    }
                    // Requests sent on every new session: region info, balance, announcements,
                    // bonus account, busy state, prepaid date and extras.
                    SkatService.this.sendCommand("$RGNS");
                    SkatService.this.sendCommand("$BLNC");
                    SkatService.this.sendCommand("$GETADS");
                    SkatService.this.sendCommand("$BONUSACCOUNT");
                    SkatService.this.sendCommand("$GETBUSYSTATE");
                    SkatService.this.sendCommand("$GETPREPAIDDATE");
                    SkatService.this.sendCommand("$GETEXTRAS");
                    // Polygons are requested through the connection itself rather than through
                    // sendCommand.
                    SkatService.this.connection.send("$GETPOLYGONS");
                    SkatService.this.detailsInterceptor.refresh();
                    // With an order in hand, its status is asked for again so that ORDSTATUS can
                    // reconcile changes made while offline.
                    Integer orderId = SkatService.this.orderState.getOrderId();
                    if (orderId != null) {
                        SkatService.this.sendCommand("$GETORDSTATUS;" + orderId);
                        // A running metered rate that may be changed is re-sent, e.g. order 1234
                        // on rate 7 gives "$CHRATE;1234;7". Locale.ENGLISH keeps the digits Latin.
                        if (SkatService.this.taxometer.isActive() && !SkatService.this.taxometer.getRate().isFixed()
                                && SkatService.this.taxometer.getRate().isChangeable()) {
                            SkatService service4 = SkatService.this;
                            service4.sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderId,
                                    Integer.valueOf(service4.taxometer.getRateId())));
                        }
                    }
                    // Orders the driver ran without the server are sent in one batch. They stay in
                    // the database until DORDSOK clears them, so a failed send is tried again
                    // after the next SID.
                    List list = SkatService.this.database.orders.findUnregisteredSelfOrders();
                    Log.d("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + list.size());
                    if (list.size() > 0) {
                        List<String> parts = new ArrayList<>();
                        // The JSON form is used only when the server listed the "cmd.dordsjson"
                        // feature. Otherwise the older pipe-separated form is used.
                        if (SkatService.this.hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();
                                for (SelfOrder selfOrder : (List<SelfOrder>) list) {
                                    JSONObject attributes = new JSONObject();
                                    attributes.put("fare", selfOrder.meter.fare);
                                    attributes.put("distance", selfOrder.distance);
                                    // The "tariff" object is added only when the meter recorded a
                                    // tariff id.
                                    if (selfOrder.meter.tariffId != null) {
                                        JSONObject tariff = new JSONObject();
                                        tariff.put("id", selfOrder.meter.tariffId);
                                        attributes.put("tariff", tariff);
                                    }
                                    JSONObject time = new JSONObject();
                                    time.put("standing", selfOrder.standingTime);
                                    // "registered" uses Utils.formatDate, unlike the legacy form,
                                    // which sends seconds since the epoch.
                                    time.put("registered", Utils.formatDate(selfOrder.registeredAt));
                                    attributes.put("time", time);
                                    JSONObject item = new JSONObject();
                                    item.put("attributes", attributes);
                                    array.put(item);
                                }
                                // The whole array goes in one command. A JSONException anywhere
                                // means nothing is sent this session.
                                SkatService.this.sendCommand("$DORDSJSON;" + array.toString());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Log.d("skat",
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
                            }
                        } else {
                            for (SelfOrder selfOrder : (List<SelfOrder>) list) {
                                // One entry per order: seconds since the epoch, fare with two
                                // decimals, distance and standing time. A time of 1 500 000 ms
                                // gives "1500|…". Entries are joined with ';' after "$DORDS;".
                                parts.add(String.format("%s|%.2f|%d|%d",
                                        Long.valueOf(selfOrder.registeredAt.getTime() / 1000L),
                                        selfOrder.meter.fare, selfOrder.distance, selfOrder.standingTime));
                            }
                            SkatService.this.sendCommand("$DORDS;" + Joiner.on(';').join(parts));
                        }
                    }
                    // The saved profile is restored once per service run, and only when the server
                    // has reported profiles.
                    if (!SkatService.this.profileSelected && SkatService.this.profiles.size() > 0) {
                        SkatService.this.selectSavedProfile();
                    }
                    // Intents that arrived before the session are handled in arrival order, then
                    // dropped. handleIntent must not add to pendingIntents while this loop
                    // iterates, or the ArrayList iterator throws ConcurrentModificationException.
                    List<Intent> queued = SkatService.this.pendingIntents;
                    if (queued != null && queued.size() > 0) {
                        for (Intent intent : SkatService.this.pendingIntents) {
                            SkatService.this.handleIntent(intent);
                        }
                        SkatService.this.pendingIntents.clear();
                    }
                }
                // The server asks the client to reconnect. A failed reconnect is only printed; no
                // retry is scheduled here.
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
                // A non-integer value throws before listeners are told. onCommand catches it.
                if (command.is("PREPAIDTIME")) {
                    SkatService.this.prepaidTime = Integer.parseInt(command.getParams().get(0));
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onPrepaidTimeChanged(SkatService.this.prepaidTime);
                    }
                    SkatService.this.notifyUi();
                }
                // Token and accuracy are reset first, so a request without parameters sends an
                // init with an empty token and 0.0 accuracy. sendSessionInit runs in every case.
                if (command.is("REQUEST_SESSION_INIT")) {
                    SkatService.this.sessionToken = "";
                    SkatService.this.gpsAccuracy = 0.0;
                    if (command.getParams().size() > 0) {
                        SkatService.this.sessionToken = command.getParams().get(0);
                        SkatService.this.gpsAccuracy = Double.valueOf(command.getParams().get(1));
                    }
                    if (command.getParams().size() > 2) {
                        String json = command.getParams().get(2);
                        try {
                            SkatService.this.sessionInitJson = new JSONObject(json);
                        } catch (JSONException e1) {
                            Log.e("skat", "Unable to retrieve profile data");
                        }
                    }
                    SkatService.this.sendSessionInit();
                }
                // The raw payload is kept, parsed, and then listeners receive the parsed extras.
                if (command.is("EXTRAS")) {
                    Log.d("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
                    SkatService.this.extrasData = command.getParams().get(0);
                    SkatService service = SkatService.this;
                    service.parseExtras(service.extrasData);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onExtrasChanged(SkatService.this.getExtras());
                    }
                    SkatService.this.notifyUi();
                }
                // A null payload returns at once: no listeners, no region detection, and no
                // forwarding to commandCallbacks.
                if (command.is("POLYGONS")) {
                    Log.d("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                    String s = command.getParams().get(0);
                    if (s == null) {
                        return;
                    }
                    try {
                        JSONArray array = new JSONArray(s);
                        // The list is cleared and refilled under its own lock, so readers that
                        // also lock on it never see it half rebuilt.
                        synchronized (SkatService.this.regionPolygons) {
                            SkatService.this.regionPolygons.clear();
                            for (int i1 = 0; i1 < array.length(); i1++) {
                                SkatService.this.regionPolygons.add(new RegionPolygon(array.getJSONObject(i1)));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Listeners get the live list after the lock is released.
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onPolygonsChanged(SkatService.this.regionPolygons);
                    }
                    SkatService.this.notifyUi();
                    // Region detection runs only after the polygons it depends on have been
                    // replaced.
                    SkatService.this.detectRegion(false);
                }
                // Marks a locally known order as bound and persists it. Order counts are refreshed
                // even when the id is unknown.
                if (command.is("BINDOK")) {
                    Log.d("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null) {
                        order.setBound(true);
                        SkatService.this.database.orders.save(order.data);
                    }
                    SkatService.this.notifyOrderCounts();
                }
                if (command.is("BUSYSTATE")) {
                    // Any value other than "0" means busy.
                    boolean isBusy = !command.getParams().get(0).equals("0");
                    SkatService service = SkatService.this;
                    if (service.busy != isBusy) {
                        service.busy = isBusy;
                        for (ClientCallback listener : service.getActiveListeners()) {
                            listener.onBusyStateChanged(SkatService.this.busy);
                        }
                        SkatService.this.notifyUi();
                    }
                }
                // Writes the region list to the private "regions" file, replacing the old one.
                // Mode 0 is Context.MODE_PRIVATE.
                if (command.is("RGNSLST")) {
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("regions", 0));
                        for (int i1 = 0; i1 < command.getParams().size(); i1++) {
                            String s;
                            // Lines without an id get their position as id
                            if (command.getParams().get(i1).contains(",")) {
                                s = String.format("%s\n", command.getParams().get(i1));
                            } else {
                                // The 1-based position becomes the id, e.g. "Center" as the first
                                // parameter is written as "1,Center".
                                s = String.format("%s,%s\n", Integer.valueOf(i1 + 1), command.getParams().get(i1));
                            }
                            Log.d("skat", "write line " + s);
                            stream.write(s.getBytes("UTF-8"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                // Closed in finally, before loadRegions runs, so the reload reads
                                // a complete file. A write error still leads to a reload of
                                // whatever was written.
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    // Regions are loaded before the rate regions and before listeners are told, so
                    // both see the new list.
                    SkatService.this.loadRegions();
                    SkatService.this.taxometer.rateRegions.reload();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRegionsChanged();
                    }
                    SkatService.this.notifyUi();
                }
                // An order offered while another is in progress. It is saved and offered only
                // while the taxometer runs; otherwise it is discarded without a reply.
                if (command.is("ORDONRUNJSON")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    try {
                        Order order = new Order(command.getParams().get(0));
                        // The optional second parameter is a flag that is true only for "1".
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
                // A full order pushed by the server as JSON.
                if (command.is("ORDJSON")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");
                    SkatService service = SkatService.this;
                    service.awaitingOrder = false;
                    synchronized (service.orderState) {
                        Order order = new Order(command.getParams().get(0));
                        // The order is rejected when another order is active, or when it repeats
                        // the active order's id while that order is not in progress. Only the same
                        // id on an in-progress order passes.
                        if (SkatService.this.hasActiveOrder()
                                && (!SkatService.this.orderState.current.isInProgress()
                                || !order.getId().equals(SkatService.this.orderState.current.getId()))) {
                            Log.d("skat", "Order is active. Ignoring");
                            // The reply has the form "$RJCT;<id>;BUSY".
                            SkatService.this.sendCommand(String.format("$RJCT;%s;BUSY", order.getId()));
                            // The driver sees a notice only when the current order is in progress.
                            // Otherwise the rejection is silent.
                            if (SkatService.this.orderState.current.isInProgress()) {
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    try {
                                        listener.onNotice(String.format(SkatService.this.getString(R.string.already_on_order),
                                                order.getId(), SkatService.this.orderState.current.getId()));
                                    } catch (RemoteException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                SkatService.this.notifyUi();
                            }
                        } else {
                            // The previous state is cleared before the new order is saved and
                            // applied, so nothing from the old order leaks into it.
                            SkatService.this.orderState.clear();
                            SkatService.this.database.orders.save(order.data);
                            SkatService.this.applyActiveOrder(order);
                        }
                    }
                }
                // Applies a server-side change to an order already stored locally. Ids not in the
                // database are ignored.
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
                        changed.setStatus(order.getStatus());
                        changed.setConfirmedAt(order.getConfirmedAt());
                        changed.setNotifiedAt(order.getNotifiedAt());
                        changed.setArrivedAt(order.getArrivedAt());
                        // The client's phone is put in front of the note as localized text.
                        if (changed.hasClient() && changed.getClient().hasPhone()) {
                            changed.setNote(String.format("%s %s",
                                    String.format(SkatService.this.getString(R.string.phone_number),
                                    changed.getClient().getPhone()), changed.getNote()));
                        }
                        // For a fixed, changeable rate, the taxometer's rate with the same id
                        // becomes the standing rate used while waiting.
                        if (changed.hasRate() && changed.getRate().isChangeable() && changed.getRate().isFixed()) {
                            changed.getRate().setStandingRate(SkatService.this.taxometer.findRate(changed.getRate().getId()));
                        }
                        SkatService.this.database.orders.save(changed.data);
                        synchronized (SkatService.this.orderState) {
                            // Only the current order updates the taxometer and plays the change
                            // sound. Other orders are just saved.
                            if (SkatService.this.orderState.current != null
                                    && changed.getId().equals(SkatService.this.orderState.current.getId())) {
                                // The taxometer gets the order before its rate and fixed cost, and
                                // each of these is set only when the change contains it.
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
                                SkatService.this.notifyUi();
                                SkatService.this.soundPlayer.play(R.raw.change);
                            }
                        }
                        // A changed booking is shown again. The old protocol passes false as its
                        // "updated" flag.
                        if (changed.isReserved()) {
                            SkatService service = SkatService.this;
                            if (service.newResordProtocol) {
                                for (ClientCallback listener : service.getActiveListeners()) {
                                    listener.onReservedOrder(changed);
                                }
                            } else {
                                for (ClientCallback listener : service.getActiveListeners()) {
                                    listener.onReservedOrderOffer(changed, false);
                                }
                            }
                        }
                    }
                }
                // Order details arriving as JSON from the order exchange. The interceptor can
                // consume them before any order is touched.
                if (command.is("EXCHANGEORDERDETAILS")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
                    if (!SkatService.this.detailsInterceptor.intercept(command.getParams().get(0))) {
                        synchronized (SkatService.this.orderState) {
                            try {
                                JSONObject object = new JSONObject(command.getParams().get(0));
                                Order order;
                                // The in-memory current order is preferred to the database copy,
                                // so local state not yet saved is kept.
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
                                                order.getClient().getPhone()), order.getNote()));
                                    }
                                    // While another order is active, details for a different order
                                    // are only saved. The return also skips forwarding to
                                    // commandCallbacks.
                                    if (SkatService.this.hasActiveOrder()) {
                                        if (!SkatService.this.orderState.current.getId().equals(order.getId())) {
                                            SkatService.this.database.orders.save(order.data);
                                            return;
                                        }
                                        // Status 10 starts the countdown that is already set.
                                        if (order.getStatus().intValue() == 10) {
                                            SkatService.this.orderState.startCountdown();
                                        }
                                        if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                            // For statuses 3 and 11 the countdown is the rate's
                                            // arrival time, e.g. 5 minutes gives 300 seconds. Only
                                            // 11 starts it at once.
                                            SkatService.this.orderState.setCountdown(order.getRate().getArrivalMinutes() * 60);
                                            if (order.getStatus().intValue() == 11) {
                                                SkatService.this.orderState.startCountdown();
                                            }
                                        }
                                    } else {
                                        // With no active order, these details make the order
                                        // current.
                                        SkatService.this.activateOrder(order, true);
                                    }
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onOrderDetails(order);
                                    }
                                    SkatService.this.notifyUi();
                                    SkatService.this.orderState.save();
                                    SkatService service = SkatService.this;
                                    // The arrival time is taken from the taxometer after the order
                                    // was applied, so it reflects the new rate.
                                    service.arrivalMinutes = service.taxometer.getArrivalMinutes();
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onArrivalTimeChanged(SkatService.this.arrivalMinutes);
                                    }
                                    SkatService.this.notifyUi();
                                } else {
                                    // Details for an order known neither in memory nor in the
                                    // database are reported to Crashlytics and otherwise dropped.
                                    FirebaseCrashlytics.getInstance()
                                            .recordException(new Exception(String.format(Locale.ENGLISH,
                                            "Receiving invalid exchange booking %d",
                                            Integer.valueOf(object.getInt("orderId")))));
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // Positional details. 0 is the id, 1 the rate name, 2-3 the source address and
                // district, 4-5 the destination, 6 the phone, 7 the note. 8-9 and 10-11 are the
                // coordinates, 12 the option flag, 13 extra info, 14 the standing rate id, 15-16
                // the comments, 17-19 the markups. 20 holds extras JSON, 21 the status and 22 the
                // countdown minutes. Indexes 1 to 5 are always read.
                if (command.is("ORDDETAILS")) {
                    Log.d("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    // Here the interceptor receives the id string, not a JSON payload.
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
                                // When the note or phone is absent they become "", which
                                // overwrites what the order had before.
                                String note = "";
                                String phone = "";
                                String rateName = command.getParams().get(1);
                                if (command.getParams().size() > 6) {
                                    phone = command.getParams().get(6);
                                }
                                order.setNote(command.getParams().size() > 7 ? command.getParams().get(7) : note);
                                Client client = order.getClient();
                                // A missing client or place is created, so the setters below
                                // always have a target.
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
                                // Without coordinates both points are reset to 0.0 rather than
                                // kept.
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
                                    order.setOptionFlag(Boolean.parseBoolean(command.getParams().get(12)));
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
                                    // "12.5%" gives a percentage markup of 12.5, "150" a flat
                                    // markup of 150. An empty value leaves the old markup
                                    // untouched.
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
                                if (command.getParams().size() > 20
                                        && !Utils.isEmpty(command.getParams().get(20))) {
                                    try {
                                        // Extras are cleared before parsing, so a JSON error
                                        // leaves the order with only the extras read up to that
                                        // point.
                                        order.clearExtras();
                                        JSONArray array = new JSONArray(command.getParams().get(20));
                                        for (int i2 = 0; i2 < array.length(); i2++) {
                                            JSONObject jsonObject = array.getJSONObject(i2);
                                            OrderExtra extra = new OrderExtra(jsonObject);
                                            // An extra that names a rate id without a rate object
                                            // gets the rate from the taxometer.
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
                                // The order's own rate is kept. Without one, a rate is looked up
                                // by name, and an empty Rate is the last resort, so the rate is
                                // never null past this point.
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
                                // The status parameter is used only when the order has none yet.
                                // Any status other than 1 and 5 also marks the order as bound.
                                if (order.getStatus() == null && command.getParams().size() > 21
                                        && !Utils.isEmpty(command.getParams().get(21))) {
                                    int status = Integer.parseInt(command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setBound(true);
                                    }
                                }
                                // For another order while one is active, the details are saved and
                                // the handler returns without touching the taxometer.
                                if (SkatService.this.hasActiveOrder()) {
                                    if (!SkatService.this.orderState.current.getId().equals(integer)) {
                                        SkatService.this.database.orders.save(order.data);
                                        return;
                                    }
                                } else {
                                    if ((order.getStatus().intValue() == 2 || order.getStatus().intValue() == 10)
                                            && command.getParams().size() > 22
                                            && !Utils.isEmpty(command.getParams().get(22))) {
                                        // Statuses 2 and 10 take the countdown from parameter 22
                                        // in minutes, e.g. "15" gives 900 seconds. Only 10 starts
                                        // it.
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
                                    SkatService.this.activateOrder(order, true);
                                }
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderDetails(order);
                                }
                                SkatService.this.notifyUi();
                                Log.d("skat",
                                        "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
                                // A fixed rate is always given to the taxometer. Its standing rate
                                // is attached only while the meter is idle. A non-fixed rate is
                                // loaded by id only while the meter is idle; a running meter keeps
                                // its rate.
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
                                    SkatService.this.taxometer.loadRate(rate.getId(), true);
                                } else {
                                    Log.d("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }
                                // State is saved after the rate is applied, and the arrival time
                                // is read afterwards so it matches that rate.
                                SkatService.this.orderState.save();
                                SkatService service = SkatService.this;
                                service.arrivalMinutes = service.taxometer.getArrivalMinutes();
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onArrivalTimeChanged(SkatService.this.arrivalMinutes);
                                }
                                SkatService.this.notifyUi();
                            } else {
                                FirebaseCrashlytics.getInstance()
                                        .recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Receiving invalid booking %d", integer)));
                            }
                        }
                    }
                }
                // Payment confirmation. It is honored only for stored non-cash orders.
                if (command.is("ORDPAY")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null && order.isNoncash()) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            // Listeners see status 100 before completeOrder removes the order.
                            listener.onOrderStatusChanged(100);
                        }
                        SkatService.this.notifyUi();
                        // Toasts need a looper thread, so the toast is posted to the main looper
                        // instead of being made on the command thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SkatService.this.getApplicationContext(),
                                        SkatService.this.getString(R.string.payment_received),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        SkatService.this.completeOrder(order.getId(), order.isReserved(), 100);
                    } else {
                        Log.d("skat", String.format("Order with id = %s is not noncash", integer));
                    }
                }
                // The server confirms an order. The optional second parameter updates
                // confirmMinutes even when the id is not the current order.
                if (command.is("CFRM")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        SkatService.this.confirmMinutes = Integer.valueOf(command.getParams().get(1));
                    }
                    if (SkatService.this.hasActiveOrder() && integer.equals(SkatService.this.orderState.current.getId())) {
                        // Status 10 is kept as it is. Any other status becomes 2.
                        if (SkatService.this.orderState.current.getStatus().intValue() != 10) {
                            SkatService.this.orderState.setStatus(2);
                        }
                        SkatService.this.orderState.setConfirmed(true);
                        SkatService service = SkatService.this;
                        // Confirmation minutes become seconds, e.g. 3 gives 180. The countdown
                        // starts at once only at status 10.
                        service.orderState.setCountdown(service.confirmMinutes.intValue() * 60);
                        OrderState state = SkatService.this.orderState;
                        state.waitingConfirm = false;
                        if (state.current.getStatus().intValue() == 10) {
                            SkatService.this.orderState.startCountdown();
                        }
                        SkatService.this.orderState.save();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderConfirmed(SkatService.this.confirmMinutes);
                        }
                        SkatService.this.notifyUi();
                    }
                }
                // Status push for a stored order. Finished orders and unknown ids are ignored.
                if (command.is("ORDST")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order != null && !order.isFinished()) {
                        // The previous status comes from the database copy, before this update.
                        SkatService.this.previousOrderStatus = order.getStatus();
                        synchronized (SkatService.this.orderState) {
                            if (SkatService.this.hasActiveOrder() && integer.equals(SkatService.this.orderState.current.getId())) {
                                Integer previous = SkatService.this.previousOrderStatus;
                                // A repeat of the status already held is ignored. The return also
                                // skips forwarding to commandCallbacks.
                                if (previous != null && previous.equals(newStatus)) {
                                    Log.d("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }
                                Log.d("skat", "Updating order status");
                                if (newStatus.intValue() == 10 || newStatus.intValue() == 11) {
                                    // Statuses 10 and 11 are ignored after status 4.
                                    if (SkatService.this.previousOrderStatus.intValue() == 4) {
                                        return;
                                    }
                                    if (newStatus.intValue() == 11) {
                                        order.setArrivedAt(new Date());
                                        SkatService service = SkatService.this;
                                        // Arrival restarts the countdown with arrivalMinutes, e.g.
                                        // 10 gives 600 seconds, and restarts the timer.
                                        service.orderState.setCountdown(service.arrivalMinutes * 60);
                                        SkatService.this.orderState.restartTimer();
                                    }
                                    if (newStatus.intValue() == 10) {
                                        order.setNotifiedAt(new Date());
                                    }
                                    SkatService.this.orderState.startCountdown();
                                    SkatService.this.soundPlayer.play(R.raw.confirm);
                                }
                                // The status is applied first. A final status then goes to
                                // cancelOrder, and nothing is saved or broadcast after that.
                                SkatService.this.updateOrderStatus(newStatus);
                                if (OrderStatuses.isFinal(newStatus)) {
                                    SkatService.this.cancelOrder(order.getId(), order.isReserved(), newStatus);
                                    return;
                                }
                                SkatService.this.database.orders.save(order.data);
                                SkatService.this.orderState.save();
                                Log.d("skat",
                                        "\u0421\u043e\u043e\u0431\u0449\u0430\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438 "
                                        + newStatus);
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderStatusChanged(newStatus);
                                }
                                SkatService.this.notifyUi();
                                // Status 100 completes the order after listeners have seen it. The
                                // toast is posted to the main looper for non-cash orders.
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
                                Log.d("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                Log.d("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                                if (order == null) {
                                    Log.d("skat",
                                            "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
                                    return;
                                }
                                // An order that is not current only gets its status and timestamps
                                // stored. A final status removes its notification.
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
                // Reply to the $GETORDSTATUS sent after SID. The server's view is reconciled with
                // the local one after a break in the connection.
                if (command.is("ORDSTATUS")) {
                    Integer integer = Integer.parseInt(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    synchronized (SkatService.this.orderState) {
                        if (SkatService.this.hasActiveOrder() && SkatService.this.orderState.current.getId().equals(integer)) {
                            SkatService service = SkatService.this;
                            // The local status of the current order, before any change, is what
                            // the cases below compare against.
                            service.previousOrderStatus = service.orderState.current.getStatus();
                            Log.d("skat",
                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 "
                                    + newStatus
                                    + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 "
                                    + SkatService.this.previousOrderStatus);
                            // A final status cancels the order, and 100 completes it. Both return
                            // at once.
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
                                Log.d("skat", "send 7 status to server");
                                // Each re-send below returns without changing the local status.
                                // The server is expected to answer with the status again.
                                SkatService.this.sendCommand("$ORDST;" + SkatService.this.orderState.current.getId() + ";7");
                                return;
                            }
                            if (SkatService.this.previousOrderStatus.intValue() == 2
                                    && (newStatus.intValue() == 1 || newStatus.intValue() == 5)) {
                                Log.d("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                                // Local 2 against server 1 or 5 means the confirmation was lost,
                                // so it is sent again with the current minutes.
                                SkatService.this.sendCommand("$CFRM;" + SkatService.this.orderState.current.getId() + ";"
                                        + SkatService.this.confirmMinutes);
                                return;
                            }
                            if (SkatService.this.previousOrderStatus.intValue() == 3 && newStatus.intValue() == 10) {
                                Log.d("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
                                // Local 3 against server 10 means the arrival message was lost, so
                                // it is sent again.
                                SkatService.this.sendCommand("$ONPLACE;" + SkatService.this.orderState.current.getId());
                                return;
                            }
                            // Local status 4 is pushed back for any other server value.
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
                                // Otherwise the server's status is taken. Status 87 is applied
                                // even when equal to the local one.
                                if (!OrderStatuses.isFinal(newStatus)) {
                                    SkatService.this.updateOrderStatus(newStatus);
                                }
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onOrderStatusChanged(newStatus);
                                }
                                SkatService.this.notifyUi();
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
                            // For an order that is not current, the status and timestamps are only
                            // stored.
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
                            // Completion by the operator is announced only when the order still
                            // has stored data. The notice names the source place.
                            if (100 == newStatus.intValue() && SkatService.this.database.orders.loadOrderData(order.getId()) != null) {
                                if (order.getSource() != null) {
                                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                        listener.onNotice(String.format("%s: %s", order.getSource().toString(),
                                                SkatService.this.getString(R.string.order_completed_by_operator)));
                                    }
                                    SkatService.this.notifyUi();
                                }
                                SkatService.this.completeOrder(order.getId(), order.isReserved(), newStatus);
                            }
                        }
                    }
                }
                if (command.is("CMPLTOK")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    Order order = SkatService.this.database.orders.findOrder(integer);
                    if (order == null) {
                        order = new Order();
                        order.setId(integer);
                        order.setReserved(integer.equals(SkatService.this.activeOrderId));
                        order.setStatus(100);
                        SkatService.this.notifyUi();
                    }
                    // The reserved flag passed on comes from activeOrderId, not from the stored
                    // order.
                    SkatService.this.finishOrder(order.getId(), integer.equals(SkatService.this.activeOrderId), 100, true);
                }
                if (command.is("RGN")) {
                    try {
                        ClientSession region;
                        // The lookup is done under the region map's lock. The counts are set
                        // outside it.
                        synchronized (SkatService.this.regionsById) {
                            region = SkatService.this.regionsById.get(Integer.parseInt(command.getParams().get(0)));
                        }
                        if (region == null) {
                            Log.d("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            // An unknown region returns early: listeners are not told and the
                            // command is not forwarded.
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
                    SkatService.this.notifyUi();
                }
                if (command.is("POS")) {
                    // Queue position: region id, then place in the queue.
                    SkatService.this.queueRegionId = Integer.parseInt(command.getParams().get(0));
                    SkatService.this.queuePosition = Integer.parseInt(command.getParams().get(1));
                    SkatService.this.updatePosition();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onQueuePosition(Integer.parseInt(command.getParams().get(0)),
                                Integer.parseInt(command.getParams().get(1)));
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("UNREG")) {
                    Log.d("skat",
                            "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
                    SkatService service = SkatService.this;
                    service.queueRegionId = null;
                    service.queuePosition = null;
                    for (ClientCallback listener : service.getActiveListeners()) {
                        listener.unregister();
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("SMS")) {
                    // Receipt is acknowledged before the message is logged and the sound is
                    // played.
                    SkatService.this.sendCommand("$SMSOK");
                    if (SkatService.this.smsLog.length() != 0) {
                        // Entries are "sender < text", e.g. "100 < Hello". Each new entry goes on
                        // its own line.
                        SkatService.this.smsLog = SkatService.this.smsLog + "\n" + command.getParams().get(0) + " < "
                                + command.getParams().get(1);
                    } else {
                        SkatService.this.smsLog = command.getParams().get(0) + " < " + command.getParams().get(1);
                    }
                    SkatService.this.soundPlayer.play(R.raw.sms);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSms(command.getParams().get(0), command.getParams().get(1), true);
                    }
                    SkatService.this.notifyUi();
                }
                // The server accepted our message. Listeners get sender "0" with the incoming flag
                // false.
                if (command.is("SMSOK")) {
                    String string = SkatService.this.getResources().getString(R.string.message_sent);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSms("0", string, false);
                    }
                    SkatService.this.notifyUi();
                }
                // The first parameter names the error. Most codes return after handling; unknown
                // codes fall through to the generic message at the end.
                if (command.is("ERR")) {
                    if (command.getParams().get(0).equals("needssl")) {
                        Log.d("skat",
                                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
                        SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                        // Parameter 2 is the SSL port. Only the preferences change; the current
                        // connection stays as it is.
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
                    if (command.getParams().get(0).equals("toearly")) {
                        Log.d("skat", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0440\u0430\u043d\u043e");
                        // The order the server refused as too early is dropped locally. Parameter
                        // 1 is shown as the warning.
                        SkatService.this.applyActiveOrder(null);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderCleared(0);
                        }
                        SkatService.this.notifyUi();
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(command.getParams().get(1), true);
                        }
                        SkatService.this.notifyUi();
                    }
                    if (command.getParams().get(0).equals("notlogin")) {
                        Log.d("skat",
                                "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
                        return;
                    }
                    if (command.getParams().get(0).equals("sessionerror")) {
                        Log.d("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
                        // The stored session id is blanked before the connection's session is
                        // reset, so the next login does not reuse it.
                        SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                        editor.putString("sid", "");
                        editor.apply();
                        SkatService.this.connection.resetSession();
                        return;
                    }
                    if (command.getParams().get(0).equals("nogps")) {
                        Log.d("skat",
                                "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.gps_required), true);
                        }
                        SkatService.this.notifyUi();
                        return;
                    }
                    if (command.getParams().get(0).equals("outofregion")) {
                        Log.d("skat",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.outside_region), true);
                        }
                        SkatService.this.notifyUi();
                        return;
                    }
                    if (command.getParams().get(0).equals("regionnotfound")) {
                        Log.d("skat",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onWarning(Utils.getString(R.string.region_not_detected), true);
                        }
                        SkatService.this.notifyUi();
                        return;
                    }
                    // Bad-command errors are dropped without notice or forwarding.
                    if (command.getParams().get(0).equals("badcommand")) {
                        return;
                    }
                    if (command.getParams().get(0).equals("failed")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onRequestFailed();
                            listener.onServerMessage(command.getParams().get(1));
                        }
                        SkatService.this.notifyUi();
                        return;
                    }
                    if (command.getParams().get(0).equals("youban")) {
                        String s = command.getParams().get(1);
                        // Set before the details are parsed, so the flag holds even when the JSON
                        // is malformed. Without valid details, parameter 1 is shown as a plain
                        // message.
                        SkatService.this.banned = true;
                        if (command.getParams().size() > 2) {
                            try {
                                JSONObject object = new JSONObject(command.getParams().get(2));
                                SkatService.this.showBan(s, object);
                            } catch (JSONException e1) {
                                SkatService.this.banDetails.clear();
                                SkatService.this.soundPlayer.play(R.raw.sms);
                                for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                    listener.onServerMessage(s);
                                }
                                SkatService.this.notifyUi();
                            }
                        } else {
                            SkatService.this.banDetails.clear();
                            SkatService.this.soundPlayer.play(R.raw.sms);
                            for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                listener.onServerMessage(s);
                            }
                            SkatService.this.notifyUi();
                        }
                        return;
                    }
                    // Any other code plays the message sound and shows parameter 1, so it needs at
                    // least two parameters.
                    SkatService.this.soundPlayer.play(R.raw.sms);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onServerMessage(command.getParams().get(1));
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("PHOTOREPORT")) {
                    String s = command.getParams().get(0);
                    // The first parameter is the report state. Only "noreport" and "reject" ask
                    // for a new report; "reject" passes parameter 1 as the reason.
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
                    SkatService.this.notifyUi();
                }
                // Free order offer. Parameters 0 and 1 are integers. Parameters 2 to 5, when
                // present, are joined with newlines, e.g. "a","b","c" gives "a\nb\nc".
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
                    SkatService.this.notifyUi();
                }
                if (command.is("NFORDS")) {
                    Log.d("skat", "FORDS " + command.getParams().toString());
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onFreeOrders(command.getParams());
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("NO")) {
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onOrderUnavailable(Integer.parseInt(command.getParams().get(0)));
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("CARS")) {
                    // A lone parameter means there are no cars. The return skips listeners and
                    // forwarding.
                    if (command.getParams().size() == 1) {
                        return;
                    }
                    List<String> cars = new ArrayList<>();
                    // The first parameter is skipped; only the entries after it are cars.
                    cars.addAll(command.getParams().subList(1, command.getParams().size()));
                    Log.d("skat", "CARLS cars " + cars.toString());
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onCars(cars);
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("BLNC")) {
                    SkatService.this.balance = command.getParams().get(0);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onBalanceChanged(SkatService.this.balance);
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("SMSTMPLTS")) {
                    BufferedOutputStream stream = null;
                    try {
                        // The "msg_templates" file is replaced with one template per line.
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("msg_templates", 0));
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
                    SkatService.this.notifyUi();
                }
                if (command.is("ORDERTIMES")) {
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("ordertimes", 0));
                        // Only the first parameter is stored, without a trailing newline.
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
                    SkatService.this.notifyUi();
                }
                // Driver count for one region. Both values are parsed before the try, so a bad
                // number fails the whole command.
                if (command.is("Q")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    int driverCount = Integer.parseInt(command.getParams().get(1));
                    try {
                        ClientSession region;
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
                        SkatService.this.notifyUi();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (command.is("F")) {
                    try {
                        ClientSession region;
                        synchronized (SkatService.this.regionsById) {
                            region = SkatService.this.regionsById.get(Integer.parseInt(command.getParams().get(0)));
                        }
                        Integer freeCount = Integer.parseInt(command.getParams().get(1));
                        Log.d("skat",
                                "Free order change: " + freeCount + " rgn: " + region.getFreeOrderCount() + " isTaxometrActive: "
                                + SkatService.this.taxometer.isActive());
                        // The free-order sound plays only when the count grows, e.g. 2 to 3, and
                        // only while status is not 11 and the meter is idle.
                        if (freeCount.intValue() > region.getFreeOrderCount().intValue()) {
                            SkatService service = SkatService.this;
                            if (service.orderStatus != 11 && !service.taxometer.isActive()) {
                                SkatService.this.soundPlayer.playFreeOrder();
                            }
                        }
                        region.setFreeOrderCount(freeCount);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onFreeOrderCountChanged(Integer.parseInt(command.getParams().get(0)),
                                    Integer.parseInt(command.getParams().get(1)));
                        }
                        SkatService.this.notifyUi();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (command.is("RESORDS")) {
                    int count = Integer.parseInt(command.getParams().get(0));
                    SkatService service = SkatService.this;
                    if (count > service.reservedOrderCount) {
                        service.soundPlayer.playReservedOrders();
                    }
                    SkatService service1 = SkatService.this;
                    service1.reservedOrderCount = count;
                    service1.notifyOrderCounts();
                }
                if (command.is("ADS")) {
                    SkatService.this.adsCount = Integer.parseInt(command.getParams().get(0));
                    Log.d("skat", "service new adscount " + SkatService.this.adsCount);
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onAdsCountChanged(SkatService.this.adsCount);
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("BONUSACCOUNT")) {
                    // The first BONUSACCOUNT creates the account; later ones update its balance in
                    // place.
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
                    SkatService.this.notifyUi();
                }
                // Booking list entry. 0 is the id, 1 the time, 3 the rate name, 4 the source. 5 is
                // the destination. 6-7 hold the phone and note, read only together. 8-10 hold the
                // priority, read only with exactly 11 parameters. Parameter 2 is not read.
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
                    if (command.getParams().size() > 7) {
                        phone = command.getParams().get(6);
                        note = command.getParams().get(7);
                    }
                    if (command.getParams().size() == 11) {
                        PriorityLevel level = new PriorityLevel();
                        level.setValue(Double.parseDouble(command.getParams().get(8)));
                        level.setName(command.getParams().get(9));
                        level.setColor(command.getParams().get(10));
                        order.setPriorityLevel(level);
                    }
                    order.setId(integer);
                    order.setNote(note);
                    // The booking gets an empty Rate; only the rate name is kept.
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
                    SkatService.this.notifyUi();
                }
                // Booking update. It is applied only while an order is active.
                if (command.is("UPDRESORD")) {
                    if (!SkatService.this.hasActiveOrder()) {
                        return;
                    }
                    Log.d("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + command.getParams().get(0));
                    SkatService service = SkatService.this;
                    service.bookingUpdated = true;
                    Order order;
                    synchronized (service.orderState) {
                        // Fields are written into the current order. The id in the first parameter
                        // appears only in the log line.
                        order = SkatService.this.orderState.current;
                        // 4 is the source address, 5 the phone (only when the order has a client),
                        // 6 the note. 7-8 and 9-10 are coordinates, 11 extra info, 12 the
                        // destination address. 13-14 are comments, 15-17 markups, 18 extras JSON.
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
                                // Unlike ORDDETAILS, the JSON is parsed before extras are cleared,
                                // so a malformed array keeps the old extras.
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
                    }
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onReservedOrderUpdated(order, SkatService.this.bookingUpdated);
                    }
                    SkatService.this.notifyUi();
                }
                // The server asks the driver to confirm a stored booking. Unknown ids are only
                // logged.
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
                        SkatService.this.notifyUi();
                    } else {
                        Log.d("skat", String.format(Locale.ENGLISH, "No booking %d", Integer.valueOf(orderId)));
                    }
                }
                if (command.is("RESORD")) {
                    Integer integer = Integer.valueOf(command.getParams().get(0));
                    // The stored copy is read only to decide whether this booking is new: finished
                    // or not yet bound.
                    Order stored = new Order(SkatService.this.database.orders.loadOrderData(integer));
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
                    Double sourceLat = null;
                    Double sourceLon = null;
                    // Both coordinates share one try, so a bad latitude also leaves the longitude
                    // unread and both stay null.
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
                    // The rate is looked up by name. An empty Rate stands in when none matches.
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
                    // Extras are added to a fresh order, so nothing has to be cleared first.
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
                    SkatService service = SkatService.this;
                    // The new protocol saves the order again and shows it. The old protocol offers
                    // it with the "new" flag.
                    if (service.newResordProtocol) {
                        service.database.orders.save(order.data);
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onReservedOrder(order);
                        }
                    } else {
                        service.bookingUpdated = isNew;
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onReservedOrderOffer(order, SkatService.this.bookingUpdated);
                        }
                    }
                    SkatService.this.notifyUi();
                    SkatService.this.notifyOrderCounts();
                }
                // The first parameter becomes ratesKey. All parameters, the first one included,
                // are then written one per line to the encrypted "rates" file.
                if (command.is("RTS")) {
                    try {
                        SkatService.ratesKey = command.getParams().get(0);
                    } catch (Exception e1) {
                    }
                    BufferedOutputStream stream = null;
                    try {
                        // Rates are stored encrypted
                        stream = new BufferedOutputStream(new CipherOutputStream(SkatService.this.openFileOutput("rates", 0),
                                RatesCipher.getEncryptCipher()));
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
                    // Rates are reloaded only after the file is closed.
                    SkatService.this.taxometer.reloadRates();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onRatesChanged();
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("RATEREGIONS")) {
                    Log.d("skat", "recive rateregions^ " + command.getParams().size());
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(SkatService.this.openFileOutput("rateregions", 0));
                        // An empty list is written as "none". A single empty parameter is written
                        // as "none" and then gets its own empty line, giving "none\n".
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
                    SkatService.this.notifyUi();
                }
                if (command.is("BAN")) {
                    // Ban length in minutes, passed on as it is.
                    int minutes = Integer.parseInt(command.getParams().get(0));
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onBan(minutes);
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("UNBAN")) {
                    // The ban display is cleared before the flag is reset and listeners are told.
                    SkatService.this.showBan(null, null);
                    SkatService service = SkatService.this;
                    service.banned = false;
                    for (ClientCallback listener : service.getActiveListeners()) {
                        listener.onUnban();
                    }
                    SkatService.this.notifyUi();
                }
                if (command.is("SETTINGS")) {
                    SharedPreferences.Editor editor = SkatService.this.preferences.edit();
                    // Removed first so that "cabinet_enabled" is present only when this batch
                    // carries it.
                    editor.remove("cabinet_enabled");
                    try {
                        for (String s : command.getParams()) {
                            try {
                                // Each entry is "key=value". Only the text between the first and
                                // second '=' is kept, e.g. "a=b=c" stores "b". An entry without
                                // '=' is skipped.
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
                    SkatService service = SkatService.this;
                    // The protocol flag is re-derived after all entries are applied, so it
                    // reflects this batch.
                    service.newResordProtocol = service.preferences.getString("new_resord_protocol", "0").equals("1");
                    if (SkatService.this.gpsTimer != null) {
                        SkatService.this.gpsTimer.cancel();
                        SkatService.this.gpsTimer.purge();
                    }
                    // The interval is in seconds, default 30, giving 30000 ms. The first send
                    // comes after one full interval.
                    Integer gpsInterval = Integer.parseInt(SkatService.this.preferences.getString("gps_interval", "30")) * 1000;
                    SkatService.this.gpsTimer = new Timer();
                    SkatService.this.gpsTimer.schedule(new GpsSendTask(), gpsInterval.intValue(), gpsInterval.intValue());
                    SkatService.this.taxometer.applySettings();
                    for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                        listener.onSettingsChanged();
                    }
                    SkatService.this.notifyUi();
                }
                // The server assigned an id to the driver-made order. The queue place is cleared,
                // and the id is applied only while that order is active.
                if (command.is("DORD")) {
                    SkatService service = SkatService.this;
                    service.queuePosition = null;
                    service.queueRegionId = null;
                    synchronized (service.orderState) {
                        if (SkatService.this.hasActiveOrder()) {
                            SkatService.this.orderState.setOrderId(Integer.valueOf(command.getParams().get(0)));
                            SkatService.this.orderState.setRegistered(true);
                            SkatService.this.orderState.save();
                            for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                                listener.onDriverOrderRegistered(SkatService.this.orderState.current);
                            }
                            SkatService.this.notifyUi();
                        }
                    }
                }
                // Reply to the offline-order batch sent after SID. Only now are those orders
                // removed locally.
                if (command.is("DORDSOK")) {
                    Log.d("skat",
                            "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    SkatService.this.database.orders.clearSelfOrders();
                }
                // User data: code, city id, service id and an optional extra id. The city and
                // service ids are parsed as integers.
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
                    SkatService.this.currentUser = new User(code, Integer.valueOf(cityId), Integer.valueOf(serviceId),
                            extraId != null ? Integer.valueOf(extraId) : null);
                    FirebaseCrashlytics.getInstance().setCustomKey("code", command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", command.getParams().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", command.getParams().get(2));
                    // The code is written to preferences only when it differs from the stored one.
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
                    try {
                        // The push token is sent again for the new user.
                        FCMessagingService.sendToken(SkatService.this.getApplicationContext(), true);
                    } catch (NullPointerException e1) {
                        Log.e("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0443\u0448-\u0442\u043e\u043a\u0435\u043d");
                    }
                    // An empty id unsubscribes from that topic. Otherwise the topic is subscribed
                    // for the id.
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
                if (command.is("ORDERCHECK")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    String result = command.getParams().get(1);
                    String check = command.getParams().get(2);
                    // Only "OK" passes the check to listeners. Any other result shows a failure
                    // toast.
                    if (result.equals("OK")) {
                        for (ClientCallback listener : SkatService.this.getActiveListeners()) {
                            listener.onOrderCheck(orderId, check);
                        }
                        SkatService.this.notifyUi();
                    } else {
                        Toast.makeText(SkatService.this.getBaseContext(),
                                SkatService.this.getString(R.string.check_register_fail),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Forward the command to the registered command callbacks
                try {
                    // beginBroadcast throws IllegalStateException while a broadcast is open, so
                    // one left open is closed first. The error when none is open is ignored.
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
                // A dead callback only logs its RemoteException; the rest still receive the
                // command.
                for (int i1 = 0; i1 < count; i1++) {
                    try {
                        SkatService.this.commandCallbacks.getBroadcastItem(i1).onCommand(command);
                    } catch (RemoteException e1) {
                        SkatService.this.logDebug("mCommandCallbacks RemoteException: " + e1.getMessage());
                    }
                }
                try {
                    // The broadcast must be closed, or the next command's beginBroadcast would
                    // fail.
                    SkatService.this.commandCallbacks.finishBroadcast();
                } catch (Exception e1) {
                }
            }

            @Override
            public void onCommand(SkatCommand command) throws RemoteException {
                try {
                    handleCommand(command);
                } catch (Exception e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    e1.printStackTrace();
                } finally {
                    SkatService.this.notifyUi();
                }
            }
        };
        // The connection must already exist, since the listener is set on it directly.
        connection.setCommandListener(listener);
    }
}
