/*
 * Stores each order as one JSON text row in the SQLite table orders, keyed by its order id, and
 * builds a fresh Order from that text on every read. Single lookups query by id. Every list query
 * loads all rows in seq order through getAll and filters them in memory on the Order flags, so the
 * stored row order decides which proposed order comes first. Writes go through save, which tries
 * an update before an insert, and through delete. Rows whose text no longer parses are skipped on
 * reads instead of failing them.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.record.SelfOrder;

/**
 * Заказы. Каждый хранится целиком в виде своих JSON-данных (Order.data) под своим номером,
 * в порядке поступления; выборки по признакам заказа делаются по прочитанным заказам.
 */
public class OrderDao {

    /**
     * Supplies the readable and writable SQLite handles; each method asks it for a handle per call
     * instead of keeping one.
     */
    private final AppDatabase database;

    OrderDao(AppDatabase database) {
        this.database = database;
    }

    public Order findOrder(Integer id) {
        JSONObject data = loadOrderData(id);
        return data != null ? new Order(data) : null;
    }

    public JSONObject loadOrderData(Integer id) {
        // Returns null both when no row has this id and when the stored text fails to parse; the
        // cursor is closed in either case.
        Cursor c = database.getReadableDatabase().rawQuery("SELECT data FROM orders WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    // Существующий заказ обновляется на своём месте в очереди, новый встаёт в конец
    public void save(JSONObject data) {
        // The row key comes from the orderId field inside the JSON, so the data must already carry
        // the id.
        Integer id = new Order(data).getId();
        ContentValues values = new ContentValues();
        values.put("data", data.toString());
        SQLiteDatabase db = database.getWritableDatabase();
        // update reports how many rows changed; only when that is zero is the id column added and
        // a new row inserted, so a resaved order keeps its seq position.
        if (db.update("orders", values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
            values.put("id", id);
            db.insert("orders", null, values);
        }
    }

    public void delete(Integer id) {
        database.getWritableDatabase().delete("orders", "id = ?", new String[]{String.valueOf(id)});
    }

    // Первый в очереди предложенный заказ
    public Order getFirst() {
        List<Order> proposed = getProposed();
        return proposed.isEmpty() ? null : proposed.get(0);
    }

    // Предложенные водителю и ещё не принятые заказы (не предварительные, не завершённые)
    public List<Order> getProposed() {
        List<Order> result = new ArrayList<>();
        for (Order order : getAll()) {
            // Confirmed means a confirmedAt date is set; reserved orders are left out here and
            // listed by getQueued instead.
            if (!order.isReserved() && !order.isFinished() && !order.isConfirmed()) {
                result.add(order);
            }
        }
        return result;
    }

    // Предварительные заказы, назначенные водителю и ещё не завершённые
    public List<Order> getQueued() {
        List<Order> result = new ArrayList<>();
        for (Order order : getAll()) {
            // A reserved order stays in this list after confirmation, until its status is closed.
            if (order.isReserved() && !order.isFinished()) {
                result.add(order);
            }
        }
        return result;
    }

    // Завершённые поездки водителя без заказа сервера, о которых сервер ещё не знает
    public List<SelfOrder> findUnregisteredSelfOrders() {
        List<SelfOrder> result = new ArrayList<>();
        for (Order order : getAll()) {
            if (isUnregisteredSelfOrder(order)) {
                result.add(new SelfOrder(order));
            }
        }
        return result;
    }

    public void clearSelfOrders() {
        // getAll has already read every row into a list before the loop, so deleting rows inside
        // it does not disturb the iteration.
        for (Order order : getAll()) {
            if (isUnregisteredSelfOrder(order)) {
                delete(order.getId());
            }
        }
    }

    private static boolean isUnregisteredSelfOrder(Order order) {
        // All three must hold: the driver created the order, it is not yet marked as sent, and its
        // status is closed.
        return order.isDriverOrder() && !order.isDriverOrderSent() && order.isFinished();
    }

    private List<Order> getAll() {
        List<Order> result = new ArrayList<>();
        // seq fixes the row order that getFirst and every list here rely on.
        Cursor c = database.getReadableDatabase().rawQuery("SELECT data FROM orders ORDER BY seq", null);
        try {
            while (c.moveToNext()) {
                JSONObject data = parse(c.getString(0));
                // A row with broken JSON is left out instead of aborting the whole list.
                if (data != null) {
                    result.add(new Order(data));
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Parse failures are only logged; callers just see null.
            e.printStackTrace();
            return null;
        }
    }
}
