package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

/**
 * Состояние активного заказа службы: сам заказ, режим экрана, обратный отсчёт (секунды) и флаги
 * подтверждения. Сохраняется в приватный файл "currentorder" (заказ по id, его данные лежат в
 * базе), так что после перезапуска службы состояние восстанавливается.
 */
public class OrderState {

    private final SkatService service;
    private final AppDatabase database;

    // Текущий заказ, null когда заказа нет
    public Order current;
    // Режим экрана заказа, его же держит SkatService.orderMode
    public int mode = 1;
    // Заказ взят, подтверждение (CFRM) от сервера ещё не пришло
    public boolean waitingConfirm = false;
    // Водитель принял предложенный заказ
    public boolean accepted = true;
    // Остаток обратного отсчёта в секундах; после нуля уходит в минус
    public int countdown = 0;
    public boolean countdownActive = false;
    // Отсчёт бесплатного ожидания на месте (статусы 3 и 11)
    public boolean paused = false;
    public Integer changedRateId;

    private Timer timer;

    public OrderState(SkatService service, AppDatabase database) {
        this.service = service;
        this.database = database;
        load();
    }

    public Integer getOrderId() {
        return current != null ? current.getId() : null;
    }

    // Заказ сменился на сервере: та же запись, новые данные
    public void update(Order order) {
        current = order;
    }

    // Снимает заказ и останавливает отсчёт
    public void clear() {
        current = null;
        reset();
    }

    // Сбрасывает отсчёт и флаги, заказ остаётся
    public void reset() {
        stopTimer();
        countdown = 0;
        paused = false;
        waitingConfirm = false;
        accepted = true;
        changedRateId = null;
    }

    public void setStatus(Integer status) {
        if (current != null) current.setStatus(status);
    }

    public void setConfirmed(boolean confirmed) {
        if (current != null) current.setConfirmedAt(confirmed ? new Date() : null);
    }

    public void setOrderId(Integer id) {
        if (current != null) current.setId(id);
    }

    public void setRegistered(boolean registered) {
        if (current != null) current.setDriverOrderSent(registered);
    }

    public void setChangedRateId(Integer rateId) {
        changedRateId = rateId;
    }

    // Новое значение отсчёта; идущий отсчёт останавливается до startCountdown
    public void setCountdown(int seconds) {
        stopTimer();
        countdown = seconds;
    }

    public synchronized void startCountdown() {
        stopTimer();
        countdownActive = true;
        timer = new Timer("order-countdown", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdown--;
            }
        }, 1000, 1000);
    }

    // Перезапуск отсчёта с заданного значения
    public void restartTimer() {
        startCountdown();
    }

    public void startPause() {
        paused = true;
        startCountdown();
    }

    public void startConfirmTimer() {
        waitingConfirm = true;
    }

    private synchronized void stopTimer() {
        if (timer != null) timer.cancel();
        timer = null;
        countdownActive = false;
    }

    public void save() {
        try {
            if (current != null) database.orders.save(current.data);
            JSONObject json = new JSONObject();
            json.put("order", current != null ? current.getId() : null);
            json.put("mode", mode);
            json.put("countdown", countdown);
            json.put("active", countdownActive);
            json.put("paused", paused);
            json.put("waitingConfirm", waitingConfirm);
            json.put("accepted", accepted);
            json.put("chatRate", changedRateId);
            json.put("savedAt", System.currentTimeMillis());
            try (OutputStreamWriter writer = new OutputStreamWriter(service.openFileOutput("currentorder", Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(json.toString());
            }
        } catch (Exception e) {
            Log.e("skat", "Не удалось сохранить состояние заказа", e);
        }
    }

    private void load() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(service.openFileInput("currentorder"), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            reader.close();
            JSONObject json = new JSONObject(text.toString());
            if (!json.isNull("order")) current = database.orders.findOrder(json.getInt("order"));
            if (current == null) return;
            mode = json.getInt("mode");
            countdown = json.getInt("countdown");
            paused = json.getBoolean("paused");
            waitingConfirm = json.getBoolean("waitingConfirm");
            accepted = json.getBoolean("accepted");
            changedRateId = json.isNull("chatRate") ? null : json.getInt("chatRate");
            if (json.getBoolean("active")) {
                // Отсчёт шёл и пока служба стояла
                countdown -= (int) ((System.currentTimeMillis() - json.getLong("savedAt")) / 1000);
                startCountdown();
            }
        } catch (FileNotFoundException e) {
            Log.i("skat", "Нет сохранённого заказа");
        } catch (Exception e) {
            Log.e("skat", "Не удалось загрузить состояние заказа", e);
        }
    }

    public void close() {
        stopTimer();
    }
}
