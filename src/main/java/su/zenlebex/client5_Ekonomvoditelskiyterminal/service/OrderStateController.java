/*
 * Keeps the driver's active order and an order timer, and persists their state so it survives a
 * restart. The constructor starts a background write thread and restores state from the private
 * file "currentorder", taking the order itself from the repository. Mutators change fields under
 * the object lock. saveState then snapshots them into JSON and posts the file write to that
 * thread, while broadcastState sends the current order through the service's broadcaster. While
 * the countdown is active, OrderTimer decrements timerSeconds on each tick, handles expiry and
 * reports the value to the service.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import data.AppRepository;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import timer.PeriodicTimer;
import utils.AppLogger;

public class OrderStateController {

    private SkatService skatService;
    public Order currentOrder;
    public Order lastOrder; // последний снятый с активных заказ
    /**
     * This is saved and restored along with the timer fields; besides loadState, nothing shown
     * here changes it.
     */
    public int currentPage = 0;
    /**
     * Holds the last duration passed to setTimer. It is not saved, so after a restart it stays 0
     * until setTimer runs again.
     */
    public int timerDuration;

    /**
     * Counts down from the set duration and keeps going below zero after expiry; getTimerValue
     * reports it negated.
     */
    public int timerSeconds = 0;
    public boolean timerActive = false;

    private boolean onPlace; // режим на месте: учитывается при истечении таймера ожидания
    public boolean paymentPending; // таймер ожидания истек без автозапуска платного ожидания
    private AppRepository repository;

    /**
     * A single thread runs all file writes in the order saveState posts them, which keeps disk I/O
     * off the callers' threads.
     */
    public HandlerThread writeThread = new HandlerThread("StateController Write Handler");

    /**
     * startCountdown replaces this, cancelling the previous instance first.
     */
    private OrderTimer timer;

    public Handler writeHandler;
    class OrderTimer extends PeriodicTimer
    {
        OrderTimer() {
            super(1000L);
            setPaused(false);
        }

        @Override
        public void onTick()
        {
            // While inactive, the tick only pins timerSeconds to 0, so a stopped timer never
            // reaches the expiry branches.
            if (!timerActive) {
                timerSeconds = 0;
                return;
            }
            // The decrement comes before the checks, so expiry fires on the tick that moves 1 to
            // 0. Later ticks go to -1, -2 and so on without firing again.
            timerSeconds--;
            if((timerSeconds == 0)&& onPlace) {

                    // Таймер ожидания истек в режиме на месте
                    AppLogger.debug("skatService", "Таймер ожидания истек. wait_autostart" + skatService.preferences.getString("wait_autostart", "0"));
                    // Only the string "1" in wait_autostart starts paid waiting at once. Any other
                    // value, or a missing one (default "0"), sets paymentPending and saves it
                    // instead.
                    if (skatService.preferences.getString("wait_autostart", "0").equals("1")) {
                        AppLogger.debug("skatService", "Сработал автоматический таймер платного ожидания");

                        skatService.startPaidWaiting();
                    } else {
                        paymentPending = true;
                        saveState();

                    }
            }
            if(timerSeconds == 0) { // Любой таймер, включая таймер тайм-аута
                if (currentOrder != null && !currentOrder.isTimeSet()) {

                    // Only logged; the order and timer are left unchanged.
                    AppLogger.debug("skatService", "Таймаут установки времени");

                }
            }
            // Java's remainder keeps the sign, so -2 % 2 is 0 and saving continues every other
            // tick after expiry too.
            if(timerSeconds%2 == 0)  { // Каждые 2 секунды сохраняем текущее состояние
                saveState();
            }
            // Runs on every active tick, including the negative values after expiry.
            skatService.updateTimer(timerSeconds);
        }
    }

    /**
     * The order matters here: the thread must be started before getLooper, and the timer must
     * exist before loadState, which may call startCountdown.
     */
    public OrderStateController(SkatService skatService, AppRepository repository) {
        AppLogger.debug("skatService", "Создаем контроллер заказа");
        this.skatService = skatService;
        this.repository = repository;
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
        timer = new OrderTimer();
        if (loadState()) {

            AppLogger.debug("skatService", "Состояние заказа успешно загружено из файла");
        } else {

            AppLogger.debug("skatService", "Загрузить состояние заказа не удалось");
        }
    }

    /**
     * Null is ignored. Otherwise the order is marked active, made the repository's active order,
     * written to disk and broadcast.
     */
    public synchronized void setCurrentOrder(Order order) {
        if (order == null) return;
        order.setActive(true);
        repository.orders.setActiveOrder(order);
        currentOrder = order;
        saveState();
        broadcastState();
    }

    // Рассылает состояние с активным заказом
    public synchronized void broadcastState() {
        Bundle bundle = new Bundle();
        // currentOrder may be null here, which tells receivers that no order is active.
        bundle.putParcelable("activeOrder", currentOrder);
        skatService.stateBroadcaster.broadcast("SkatServiceState", 4, bundle, true);
    };

    // Заменяет идентификатор текущего заказа
    public synchronized void replaceOrderId(int id) {
        // Precondition: an order must be active. If the repository returns null, setCurrentOrder
        // ignores it and currentOrder keeps the old object.
        Integer oldId = currentOrder.getId();
        AppLogger.debug("skat", String.format("Замена идентификатора заказа %s -> %s", oldId, id));
        Order newOrder = repository.orders.replaceOrderId(oldId, id);
        setCurrentOrder(newOrder);
    }

    public synchronized void clearCurrentOrder() {
        if (currentOrder == null) return;
        // lastOrder keeps the order, and its data is saved to the repository before the reference
        // is dropped.
        lastOrder = currentOrder;
        currentOrder.setActive( false);
        repository.orders.save(currentOrder.data);
        currentOrder = null;
        saveState();
        broadcastState();
    }

    /**
     * Returns null both when no order is active and when the active order has no id yet.
     */
    public synchronized Integer getCurrentOrderId() {
        if (currentOrder != null) {
            if (currentOrder.hasId()) {
                return currentOrder.getId();
            }
        }
        return null;
    }
    public synchronized Integer getTimerValue() {
        // Example: after setTimer(300) and startCountdown, ten ticks leave timerSeconds at 290 and
        // this returns -290; ten ticks past expiry, timerSeconds is -10 and it returns 10. When
        // inactive, the configured duration is returned instead.
        if (!timerActive) return timerDuration;
        return -timerSeconds;
    }

    public synchronized boolean loadState() {
        String line = "";
        AppLogger.debug("skatService", "Читаем состояние заказа из файла");
        try {
            // A missing file, as before the first save, raises FileNotFoundException and makes the
            // method return false with its state unchanged.
            InputStream inputStream = skatService.openFileInput("currentorder");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                String receiveString;
                // Lines are joined without separators, which is enough for the single-line JSON
                // that saveState writes.
                while ( (receiveString = reader.readLine() ) != null ) {
                    builder.append(receiveString);
                }
                inputStream.close();
                line = builder.toString();
            }
        } catch (FileNotFoundException e) {

            AppLogger.warning("skatService", "Файл заказа не найден: " + e.toString());
            return false;
        } catch (IOException e) {

            AppLogger.error("skatService", "Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        try {
            AppLogger.debug("skatService", line);
            JSONObject jsonObject = new JSONObject(line);
            // currentPage, timer_active and timer_sec are required. If one is missing the method
            // returns false, and any field read before it keeps its new value.
            currentPage = jsonObject.getInt("currentPage");
            timerActive = jsonObject.getBoolean("timer_active");
            timerSeconds = jsonObject.getInt("timer_sec");
            // Counting resumes from the saved timer_sec, because startCountdown does not reset
            // timerSeconds.
            if(timerActive) startCountdown();
            try {
                // A file without onplace leaves onPlace unchanged instead of failing the load.
                onPlace = jsonObject.getBoolean("onplace");
            } catch(Exception e) {
                AppLogger.debug("skatService", "onplace не сохранен");
            }
        } catch (JSONException e) {
            AppLogger.error("skatService", "Ошибка загрузки json состояния: " + e.toString());
            return false;
        } catch (Exception e) {
            AppLogger.error("skatService", "Ошибка парсинга файла состояния: " + e.toString());
            return false;
        }
        // The active order comes from the repository, not from the file, and is fetched only after
        // the JSON has loaded.
        currentOrder = repository.orders.getActiveOrder();
        broadcastState();
        return true;
    }

    /**
     * Unlike clearCurrentOrder, this neither writes the order to the repository nor calls
     * saveState or sets lastOrder. It also leaves the timer object running: later ticks see
     * timerActive false and hold timerSeconds at 0.
     */
    public synchronized void clearOrderAndTimer() {
        if (currentOrder != null) {
            currentOrder.setActive(false);
        }
        currentOrder = null;
        timerActive = false;
        broadcastState();
    }

    public synchronized void disableOnPlaceMode() {
        AppLogger.debug("skatService", "Выключаем режим на месте");
        onPlace = false;
    }

    /**
     * Only the snapshot is built under the lock; the file write is posted to writeThread, so
     * callers, including the timer tick, do not wait on disk. The order data goes to the
     * repository synchronously.
     */
    public void saveState()
    {

        JSONObject jsonObject = new JSONObject();
        synchronized(this) {
            AppLogger.info("skatService", "Сохраняем состояние заказа в файл");
            if (currentOrder != null) {
                repository.orders.save(currentOrder.data);
            }

            try {
                jsonObject.put("currentPage", currentPage);
                jsonObject.put("timer_sec", timerSeconds);
                jsonObject.put("timer_active", timerActive);
                jsonObject.put("onplace", onPlace);
                AppLogger.info("skatService", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The posted task captures jsonObject, and each call builds a new one, so later field
        // changes do not alter a pending write. Writes run one at a time in posting order, so the
        // file ends up holding the latest snapshot.
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream fos = skatService.openFileOutput("currentorder", 0)) {
                    // Mode 0 (private) overwrites the whole file on each save. force(false) pushes
                    // the data to storage before the stream is closed; a failure closes it too.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    String jsonText = jsonObject.toString();
                    outputStreamWriter.write(jsonText);
                    outputStreamWriter.flush();
                    fos.getChannel().force(false);
                    outputStreamWriter.close();
                } catch (IOException e) {

                    AppLogger.error("skatService", "Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                AppLogger.info("skatService", "Состояние заказа сохранено в файл");
            }
        });
    }

    public void setOrderFlag(boolean value) {
        // Reading the field once into a local means the null check and the setter apply to the
        // same order.
        Order order = currentOrder;
        if (order != null) {
            order.setFlag(value);
        }
    }

    public synchronized void setOrderPage(int value) {
        Order order = currentOrder;
        if (order != null) {
            order.setPage(value);
        }
    }

    public synchronized void setOrderPaidFlag(boolean value) {
        Order order = currentOrder;
        if (order != null) {
            order.setPaid(value);
        }
    }

    public synchronized void setOrderStatus(int value) {
        Order order = currentOrder;
        if (order == null) return;
        order.setStatus(value);
        // Status value 4 reactivates an inactive order; other values leave the active flag alone.
        // Every call notifies the service through onOrderChanged, even when nothing changed.
        if(!order.isActive()) {
            if (value == 4) {
                order.setActive( true);
            }
        }
        skatService.onOrderChanged(currentOrder);
    }

    public synchronized void enableOnPlaceMode() {
        AppLogger.debug("skatService", "Включаем режим на месте");
        onPlace = true;
    }
    public synchronized void setTimer(int duration) {
        // Same as the two-argument form with on-place mode switched off.
        setTimer(duration, false);
    }

    public synchronized void setTimer(int duration, boolean onplace) {
        AppLogger.debug("skatService", "устанавливаем таймер заказа" + duration);
        // Stopping first means no earlier run counts down the new duration. Counting starts only
        // when startCountdown is called.
        stopCountdown();
        timerSeconds = duration;
        timerDuration = duration;
        onPlace = onplace;
        skatService.updateTimer(duration);

    }

    /**
     * A failure while cancelling the old timer is ignored, so a new one always replaces it.
     * timerSeconds is kept, letting a restored or stopped countdown resume where it was.
     */
    public synchronized void startCountdown() {
        try {
            timer.cancel();
        } catch(Exception e) {}
        timer = new OrderTimer();
        timerActive = true;
        AppLogger.debug("skatService", "запускаем таймер заказа" + timerSeconds);

    }

    public synchronized void stopCountdown() {
        // timerSeconds keeps its value after stopping, but getTimerValue then reports
        // timerDuration.
        timer.cancel();
        timerActive = false;
    }

}
