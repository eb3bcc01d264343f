/*
 * Counts a trip in waiting, trip and idle time, plus GPS distance, and prices it from the tariff
 * file. start begins a once-a-second tick; each tick books elapsed time via account, saves the
 * counters to SharedPreferences and broadcasts through SkatService. onLocation feeds distance,
 * speed and the standing flag between ticks. stop returns the result and erases the saved state,
 * while loadState lets a later start continue a saved trip. Counters and rate are guarded by the
 * object's lock, and calls into the service are made outside it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherInputStream;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.RatesCipher;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;

/**
 * Таксометр: считает путь по координатам GPS (только при фиксации), время поездки, ожидания
 * клиента и простоя, и стоимость по тарифу.
 * <p>
 * Файл тарифов "rates" (пишет команда RTS через RatesCipher): первая строка - ключ тарифов,
 * дальше по строке на тариф, JSON-объект тарифа (model.Rate) с ценами таксометра:
 * "km_price" - за километр, "minute_price" - за минуту поездки, "stand_price" - за минуту
 * платного ожидания и простоя, "free_minutes" - бесплатные минуты ожидания.
 * <p>
 * Стоимость: км * km_price + минуты поездки * minute_price + (платное ожидание + простой) *
 * stand_price. При фиксированной цене - цена плюс платное ожидание по тарифу ожидания
 * (standing rate) или по своему тарифу. Ожидание - время от запуска в режиме ожидания до начала
 * поездки, простой - время поездки со скоростью ниже 5 км/ч. Пауза останавливает весь счет.
 */
public class Taxometer {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_PAUSED = 3;

    static final String KM_PRICE = "km_price";
    static final String MINUTE_PRICE = "minute_price";
    static final String STAND_PRICE = "stand_price";
    static final String FREE_MINUTES = "free_minutes";

    // Ниже этой скорости (м/с, 5 км/ч) машина стоит: идет простой, путь не растет
    private static final float IDLE_SPEED = 5f / 3.6f;
    /**
     * SharedPreferences file holding the counters across service restarts; its "saved" flag marks
     * a trip to restore.
     */
    private static final String STATE_FILE = "taxometr_state";

    private final SkatService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /**
     * Ключ загруженного файла тарифов (его первая строка).
     */
    public String tariffsKey;
    public final RateRegions rateRegions = new RateRegions();

    /**
     * Tariffs from the rates file. The list is replaced as a whole by loadTariffs and read only
     * under the lock; getRates hands out a copy.
     */
    private final List<Rate> rates = new ArrayList<>();

    private Order order;
    private Rate rate;
    /**
     * When set, overrides the rate's own fixed price in getCost; cleared by reset and saved with
     * the state.
     */
    private BigDecimal fixedCost;
    /**
     * Free waiting minutes for a rate that has no free_minutes of its own; replaced by the
     * free_timeout preference when that value parses.
     */
    private int defaultFreeMinutes = 10;

    private boolean running;
    private boolean waiting;
    private boolean paused;
    private boolean gpsFixed;
    private boolean standing;
    /**
     * Metres. The three time counters below are milliseconds of SystemClock.elapsedRealtime, so
     * wall-clock changes do not affect them.
     */
    private double distance;
    private long tripMillis;
    private long waitMillis;
    private long idleMillis;
    private int stopCount;
    private float speed;
    /**
     * Time of the last account call. 0 means none yet, so the next account adds nothing and only
     * records the time.
     */
    private long lastTick;
    private Location lastLocation;
    /**
     * Set by loadState so that the next start keeps the restored counters instead of clearing
     * them; that start resets it.
     */
    private boolean restored;

    public Taxometer(SkatService service) {
        this.service = service;
        applySettings();
    }

    /**
     * Настройки с сервера (SETTINGS): free_timeout - бесплатные минуты ожидания для тарифа без
     * своих.
     */
    public void applySettings() {
        try {
            // The setting is read as a string. A non-numeric value is logged and the previous
            // value is kept, which is 10 on first use.
            defaultFreeMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(service).getString("free_timeout", "10"));
        } catch (NumberFormatException e) {
            Log.e("skat", "free_timeout: " + e.getMessage());
        }
    }

    // ---- тарифы

    /**
     * Читает файл тарифов. Без файла или с файлом, который не расшифровывается, возвращает false.
     */
    public synchronized boolean loadTariffs() {
        BufferedReader reader = null;
        try {
            // The file is read through a decrypting stream from RatesCipher; a missing file or any
            // exception while reading makes the load return false.
            reader = new BufferedReader(new InputStreamReader(new CipherInputStream(
                    service.openFileInput("rates"), RatesCipher.getDecryptCipher()), "UTF-8"));
            String key = reader.readLine();
            // An empty file has no key line; the method returns false and keeps the current key
            // and tariffs.
            if (key == null) {
                return false;
            }
            List<Rate> loaded = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                try {
                    // A line that is not valid JSON is logged and skipped, so one bad tariff does
                    // not lose the others.
                    loaded.add(new Rate(new JSONObject(line)));
                } catch (JSONException e) {
                    Log.e("skat", "Ошибка разбора тарифа: " + line);
                }
            }
            // Key and list are replaced only after the whole file has been read, so a failure
            // midway leaves the previous tariffs in use.
            tariffsKey = key;
            rates.clear();
            rates.addAll(loaded);
            return true;
        } catch (Exception e) {
            Log.e("skat", "Тарифы не загружены: " + e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void reloadRates() {
        loadTariffs();
    }

    public synchronized List<Rate> getRates() {
        return new ArrayList<>(rates);
    }

    public synchronized Rate findRate(Integer id) {
        if (id == null) return null;
        for (Rate r : rates) {
            // Returns the first tariff with that id; a tariff without an id never matches.
            if (id.equals(r.getId())) return r;
        }
        return null;
    }

    public synchronized Rate findRateByName(String name) {
        if (name == null) return null;
        for (Rate r : rates) {
            if (name.equals(r.getName())) return r;
        }
        return null;
    }

    /**
     * Ставит тариф из файла по id; notify - сразу показать состояние таксометра с ним.
     */
    public void loadRate(Integer id, boolean notify) {
        Rate found = findRate(id);
        // An unknown id is only logged, and the current rate stays unchanged.
        if (found == null) {
            Log.e("skat", "Тариф " + id + " не найден");
            return;
        }
        setRate(found);
        if (notify) broadcast();
    }

    public synchronized void setRate(Rate rate) {
        this.rate = rate;
    }

    public synchronized Rate getRate() {
        return rate;
    }

    public synchronized int getRateId() {
        return rate != null && rate.getId() != null ? rate.getId() : 0;
    }

    public synchronized void setFixedCost(BigDecimal fixedCost) {
        this.fixedCost = fixedCost;
    }

    public synchronized void setOrder(Order order) {
        this.order = order;
    }

    public synchronized Order getOrder() {
        return order;
    }

    public synchronized int getFreeTimeout() {
        // Free minutes come from the rate that carries the prices (see priceOwner), else from the
        // default. A rate without free_minutes gives 10 unless free_timeout changed it.
        Integer minutes = priceOwner(rate) != null ? intValue(priceOwner(rate), FREE_MINUTES) : null;
        return minutes != null ? minutes : defaultFreeMinutes;
    }

    public synchronized int getArrivalMinutes() {
        return rate != null ? rate.getArrivalMinutes() : 0;
    }

    // ---- счет

    /**
     * Запуск для заказа. waiting - режим ожидания клиента; reset - счет с нуля, иначе счет
     * продолжается: из ожидания в поездку или после loadState. Остановленный таксометр без
     * восстановленного счета начинает с нуля.
     */
    public void start(Order order, boolean waiting, boolean reset) {
        synchronized (this) {
            // Counters start from zero on reset, or when the meter is stopped and nothing was
            // restored; after loadState, the first start continues the saved counts.
            if (reset || (!running && !restored)) clearCounters();
            restored = false;
            // When already running, time so far is booked to the old mode before waiting changes.
            // Switching from waiting to trip after 3 minutes adds those minutes to waitMillis, and
            // later time goes to tripMillis.
            if (running) account();
            this.order = order;
            this.waiting = waiting;
            if (!running) {
                running = true;
                paused = false;
                // A running meter keeps its lastTick; otherwise counting begins now, so time
                // before start, or while the service was down, is not counted.
                if (lastTick == 0) lastTick = SystemClock.elapsedRealtime();
            }
            // Removing pending ticks before calling tick keeps a single once-a-second chain. tick
            // is called outside the lock because it calls into the service.
            handler.removeCallbacks(ticker);
        }
        tick();
    }

    public void start(Order order, boolean waiting) {
        start(order, waiting, false);
    }

    /**
     * Пауза и снятие с паузы: на паузе не растут ни путь, ни время.
     */
    public void pause() {
        synchronized (this) {
            if (!running) return;
            // Booking time before toggling gives the time up to now to the old state. While
            // paused, account still moves lastTick, so the paused span is never counted later.
            account();
            paused = !paused;
            saveState();
        }
        broadcast();
    }

    /**
     * Конец поездки: итог уходит экрану (onTaxometrResult), сохраненное состояние стирается.
     */
    public TaxometrResult stop() {
        TaxometrResult result;
        Order finished;
        int wait;
        synchronized (this) {
            // The final time, the result and the waiting seconds are taken under the lock. The
            // counters stay until the next start clears them, and the service is notified outside
            // the lock.
            if (running) account();
            running = false;
            handler.removeCallbacks(ticker);
            finished = order;
            wait = getWaitTime();
            result = new TaxometrResult(rate, getCost(), order);
            clearState();
        }
        try {
            service.notifyTaxometrResult(finished, result, wait);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized void reset() {
        handler.removeCallbacks(ticker);
        running = false;
        order = null;
        // Clears the order, the fixed price and the counters and erases the saved state, but keeps
        // the rate.
        fixedCost = null;
        restored = false;
        clearCounters();
        clearState();
    }

    /**
     * Служба останавливается: счет сохраняется, loadState продолжит его.
     */
    public synchronized void shutdown() {
        handler.removeCallbacks(ticker);
        // Saves the counters but leaves running set in memory; only the tick chain stops.
        if (running) {
            account();
            saveState();
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized int getState() {
        if (!running) return STATE_STOPPED;
        if (paused) return STATE_PAUSED;
        return waiting ? STATE_WAITING : STATE_RUNNING;
    }

    public synchronized void setGpsFixed(boolean fixed) {
        gpsFixed = fixed;
    }

    public synchronized void onLocation(Location location) {
        // Fixes are ignored when not running or without a GPS fix, and lastLocation is then not
        // updated.
        if (!running || !gpsFixed || location == null) return;
        float segment = lastLocation != null ? lastLocation.distanceTo(location) : 0f;
        long seconds = lastLocation != null ? (location.getTime() - lastLocation.getTime()) / 1000 : 0;
        // Uses the receiver's speed when reported, else segment length over whole seconds. For
        // example, 50 m in 10 s is 5 m/s (18 km/h), above the 5 km/h idle limit.
        speed = location.hasSpeed() ? location.getSpeed() : (seconds > 0 ? segment / seconds : 0f);
        // Time since the last tick is booked with the old standing flag before the new speed
        // changes it.
        account();
        boolean nowStanding = speed < IDLE_SPEED;
        // A stop is counted on each change from moving to standing during the trip, not while
        // waiting.
        if (nowStanding && !standing && !waiting) stopCount++;
        standing = nowStanding;
        // Путь растет только в поездке и в движении: дрожание координат на стоянке не считается
        if (!paused && !waiting && !standing) distance += segment;
        // lastLocation advances even when the segment was not added, so movement while paused,
        // waiting or standing is dropped rather than carried over.
        lastLocation = location;
    }

    /**
     * Путь, метры.
     */
    public synchronized double getDistance() {
        return distance;
    }

    public synchronized int getWaitTime() {
        return (int) (waitMillis / 1000);
    }

    public synchronized int getTripTime() {
        return (int) (tripMillis / 1000);
    }

    public synchronized int getIdleTime() {
        return (int) (idleMillis / 1000);
    }

    public synchronized BigDecimal getCost() {
        BigDecimal fixed = fixedCost;
        // fixedCost wins over the price of a fixed tariff; with neither, the trip is metered.
        if (fixed == null && rate != null && rate.isFixed()) fixed = rate.getFixedPrice();
        BigDecimal cost;
        if (fixed != null) {
            // тариф ожидания приходит в данных фиксированного тарифа (Rate.setStandingRate)
            JSONObject standingRate = rate != null ? rate.data.optJSONObject("standingRate") : null;
            // A fixed price adds only paid waiting, priced by the embedded standing rate when
            // there is one, else by the trip's own rate.
            cost = fixed.add(waitingCharge(priceOwner(standingRate != null ? new Rate(standingRate) : rate)));
        } else {
            Rate owner = priceOwner(rate);
            // Example with km_price 20, minute_price 5, stand_price 3 and free_minutes 10: 12.5
            // km, 20 trip minutes (2 of them idle) and 13 waiting minutes give 250 + 100 + 9 + 6 =
            // 365.00. Idle time sits inside trip time, so it is paid at both prices; missing
            // prices count as zero.
            cost = price(owner, KM_PRICE).multiply(BigDecimal.valueOf(distance / 1000.0))
                    .add(price(owner, MINUTE_PRICE).multiply(minutes(tripMillis)))
                    .add(waitingCharge(owner))
                    .add(price(owner, STAND_PRICE).multiply(minutes(idleMillis)));
        }
        return cost.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Цена по формуле доплаты: числа, + - * / и скобки; переменные - цены текущего тарифа
     * (km_price, minute_price, stand_price), fixed_price, а также distance (км), time (минуты
     * поездки) и cost (текущая стоимость). Формула, которую не посчитать, цены не дает (null).
     */
    public synchronized BigDecimal evaluate(String formula) {
        Map<String, BigDecimal> values = new HashMap<>();
        Rate owner = priceOwner(rate);
        values.put(KM_PRICE, price(owner, KM_PRICE));
        values.put(MINUTE_PRICE, price(owner, MINUTE_PRICE));
        values.put(STAND_PRICE, price(owner, STAND_PRICE));
        values.put("fixed_price", rate != null && rate.getFixedPrice() != null ? rate.getFixedPrice() : BigDecimal.ZERO);
        values.put("distance", BigDecimal.valueOf(distance / 1000.0));
        values.put("time", minutes(tripMillis));
        values.put("cost", getCost());
        try {
            // "COST * 0.1 + 50" with cost 365 is lowercased to the variable cost and gives 86.50.
            // Unknown names, unbalanced brackets, trailing text, malformed numbers and division by
            // zero all throw runtime exceptions and yield null.
            return new Formula(formula, values).parse().setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            Log.e("skat", "Формула не посчитана: " + formula + " (" + e.getMessage() + ")");
            return null;
        }
    }

    // ---- сохранение состояния: поездка переживает перезапуск службы

    public synchronized void loadState() {
        SharedPreferences state = service.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
        // Without the saved flag there is nothing to restore, and the current state is left as it
        // is.
        if (!state.getBoolean("saved", false)) return;
        waiting = state.getBoolean("waiting", false);
        paused = state.getBoolean("paused", false);
        standing = state.getBoolean("standing", false);
        distance = Double.parseDouble(state.getString("distance", "0"));
        tripMillis = state.getLong("trip", 0);
        waitMillis = state.getLong("wait", 0);
        idleMillis = state.getLong("idle", 0);
        stopCount = state.getInt("stops", 0);
        // время, пока службы не было, не считается: счет продолжится с запуска
        lastTick = 0;
        // running is not set here; counting resumes only when start is called, and that start
        // keeps these counters.
        restored = true;
        String cost = state.getString("fixedCost", null);
        fixedCost = cost != null ? new BigDecimal(cost) : null;
        try {
            String saved = state.getString("rate", null);
            // The rate is saved with its prices merged in (see withPrices), so pricing works even
            // if the tariff file no longer has it.
            if (saved != null) rate = new Rate(new JSONObject(saved));
        } catch (JSONException e) {
            Log.e("skat", "Тариф таксометра не восстановлен");
        }
    }

    private void saveState() {
        SharedPreferences.Editor editor = service.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).edit();
        // Called on every tick and by pause and shutdown, and apply writes asynchronously. A null
        // fixedCost or rate removes the key, which loadState reads back as null.
        editor.putBoolean("saved", true)
                .putBoolean("waiting", waiting)
                .putBoolean("paused", paused)
                .putBoolean("standing", standing)
                .putString("distance", String.valueOf(distance))
                .putLong("trip", tripMillis)
                .putLong("wait", waitMillis)
                .putLong("idle", idleMillis)
                .putInt("stops", stopCount)
                .putString("fixedCost", fixedCost != null ? fixedCost.toPlainString() : null)
                .putString("rate", rate != null ? withPrices(rate).toString() : null)
                .apply();
    }

    private void clearState() {
        service.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ---- внутреннее

    private void tick() {
        synchronized (this) {
            // A stopped meter ends the chain by not posting again.
            if (!running) return;
            account();
            saveState();
        }
        broadcast();
        handler.postDelayed(ticker, 1000);
    }

    /**
     * Прибавляет время с прошлого учета к поездке, ожиданию или простою.
     */
    private void account() {
        long now = SystemClock.elapsedRealtime();
        // A negative delta is clamped to 0, and lastTick moves forward even when nothing is
        // counted.
        long delta = lastTick > 0 ? Math.max(0, now - lastTick) : 0;
        lastTick = now;
        if (!running || paused) return;
        if (waiting) {
            waitMillis += delta;
        } else {
            tripMillis += delta;
            // Idle time is part of trip time; while standing, the same span is counted in both.
            if (standing) idleMillis += delta;
        }
    }

    private void clearCounters() {
        waiting = false;
        paused = false;
        standing = false;
        distance = 0;
        tripMillis = 0;
        waitMillis = 0;
        idleMillis = 0;
        stopCount = 0;
        speed = 0;
        lastTick = 0;
        lastLocation = null;
    }

    private void broadcast() {
        boolean isRunning, isPaused;
        float meters, kmh;
        BigDecimal cost;
        int stand, stops, trip, total;
        String rateName, kmCost, standCost;
        // Values are copied under the lock, and the service is called after releasing it.
        synchronized (this) {
            Rate owner = priceOwner(rate);
            isRunning = running;
            isPaused = paused;
            meters = (float) distance;
            kmh = speed * 3.6f;
            cost = getCost();
            // Standing time joins waiting and idle, and the total joins trip and waiting. For
            // example, 13 waiting, 20 trip and 2 idle minutes give 900 s standing and 1980 s
            // total.
            stand = (int) ((waitMillis + idleMillis) / 1000);
            stops = stopCount;
            trip = getTripTime();
            total = (int) ((tripMillis + waitMillis) / 1000);
            rateName = rate != null ? rate.getName() : null;
            kmCost = price(owner, KM_PRICE).toPlainString();
            standCost = price(owner, STAND_PRICE).toPlainString();
        }
        try {
            service.broadcastTariffState(isRunning, meters, cost, stand, stops, null, kmh, trip, total, isPaused,
                    rateName, kmCost, standCost);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Тариф, в данных которого есть цены таксометра: сам тариф (из файла или сохраненный) или
     * тариф файла с тем же id (тариф заказа приходит без цен).
     */
    private Rate priceOwner(Rate r) {
        if (r == null) return null;
        // A rate that already has any price key is used as is. Otherwise the file tariff with the
        // same id is used, as for an order's rate that carries only id and name. Failing that, the
        // bare rate is returned and its prices read as zero.
        if (r.data.has(KM_PRICE) || r.data.has(STAND_PRICE) || r.data.has(MINUTE_PRICE)) return r;
        Rate loaded = findRate(r.getId());
        return loaded != null ? loaded : r;
    }

    private JSONObject withPrices(Rate r) {
        Rate owner = priceOwner(r);
        try {
            // Copies the JSON so the given rate is not changed; keys already in the rate win over
            // the file's.
            JSONObject json = new JSONObject(r.data.toString());
            for (String key : new String[]{KM_PRICE, MINUTE_PRICE, STAND_PRICE, FREE_MINUTES}) {
                if (owner.data.has(key) && !json.has(key)) json.put(key, owner.data.get(key));
            }
            return json;
        } catch (JSONException e) {
            return r.data;
        }
    }

    private static BigDecimal price(Rate r, String key) {
        if (r == null || !r.data.has(key) || r.data.isNull(key)) return BigDecimal.ZERO;
        try {
            // Accepts numbers and numeric strings such as " 15.50 "; a null, missing or unparsable
            // value counts as zero.
            return new BigDecimal(r.data.get(key).toString().trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private static Integer intValue(Rate r, String key) {
        // Null when the key is missing or JSON null; a non-numeric value reads as 0 through
        // optInt.
        return r.data.has(key) && !r.data.isNull(key) ? r.data.optInt(key) : null;
    }

    private static BigDecimal minutes(long millis) {
        return BigDecimal.valueOf(millis).divide(BigDecimal.valueOf(60000), 6, RoundingMode.HALF_UP);
    }

    private BigDecimal waitingCharge(Rate owner) {
        Integer free = owner != null ? intValue(owner, FREE_MINUTES) : null;
        // For example, 13 minutes of waiting with 10 free leaves 3 paid minutes; waiting within
        // the free time costs nothing.
        long paid = waitMillis - (free != null ? free : defaultFreeMinutes) * 60000L;
        return paid > 0 ? price(owner, STAND_PRICE).multiply(minutes(paid)) : BigDecimal.ZERO;
    }

    /**
     * Районы тарифов из файла "rateregions" (пишет команда RATEREGIONS; "none" - районов нет).
     */
    public class RateRegions {
        private final List<String> regions = new ArrayList<>();

        public synchronized boolean load() {
            BufferedReader reader = null;
            try {
                // Unlike the rates file, this one is read as plain text. Any failure, such as a
                // missing file, returns false and keeps the previous regions.
                reader = new BufferedReader(new InputStreamReader(service.openFileInput("rateregions"), "UTF-8"));
                List<String> loaded = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Empty lines and the "none" marker are skipped, so a file holding only "none"
                    // gives an empty list.
                    if (!line.isEmpty() && !line.equals("none")) loaded.add(line);
                }
                regions.clear();
                regions.addAll(loaded);
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        public void reload() {
            load();
        }
    }

    /**
     * Разбор формулы: выражение = слагаемые через + -, слагаемое = множители через * /,
     * множитель = число, переменная, -множитель или (выражение).
     */
    private static class Formula {
        private final String text;
        private final Map<String, BigDecimal> values;
        private int pos = 0;

        Formula(String text, Map<String, BigDecimal> values) {
            this.text = text.toLowerCase(Locale.ENGLISH);
            this.values = values;
        }

        BigDecimal parse() {
            BigDecimal result = expression();
            skipSpaces();
            if (pos < text.length()) throw new IllegalArgumentException("Лишнее в формуле: " + text.substring(pos));
            return result;
        }

        private BigDecimal expression() {
            BigDecimal result = term();
            while (true) {
                // The loop makes + and - left-associative, so "10-2-3" is (10-2)-3 = 5.
                if (eat('+')) result = result.add(term());
                else if (eat('-')) result = result.subtract(term());
                else return result;
            }
        }

        private BigDecimal term() {
            BigDecimal result = factor();
            while (true) {
                // Division keeps six decimals, rounded half up, so 1/3 = 0.333333; a zero divisor
                // throws ArithmeticException.
                if (eat('*')) result = result.multiply(factor());
                else if (eat('/')) result = result.divide(factor(), 6, RoundingMode.HALF_UP);
                else return result;
            }
        }

        private BigDecimal factor() {
            if (eat('-')) return factor().negate();
            if (eat('(')) {
                BigDecimal result = expression();
                if (!eat(')')) throw new IllegalArgumentException("Нет ')' в формуле: " + text);
                return result;
            }
            skipSpaces();
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
                return new BigDecimal(text.substring(start, pos));
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            String name = text.substring(start, pos);
            BigDecimal value = values.get(name);
            // An empty name, as at the end of "2+", is also unknown and throws.
            if (value == null) throw new IllegalArgumentException("Неизвестное в формуле: '" + name + "'");
            return value;
        }

        private boolean eat(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && text.charAt(pos) == ' ') pos++;
        }
    }
}
