/*
 * Gives typed access to an order's JSON data and derives the amounts and texts shown for it.
 * Getters read fields through the JsonModel helpers. The wrappers returned for client, service,
 * priority, points, rate and extras sit over the same nested objects, and setters that take a
 * model embed that model's data. Pricing flows one way: getBaseAmount picks the fixed cost or a
 * fixed rate price, getMarkups gathers the nonzero markups of the order and its source and
 * destination, and getAmount, getMarkupAmount and getMarkupDescription combine the two. The
 * discount is then applied to an amount the caller passes in.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatuses;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Заказ. Все его данные лежат в data - в том виде, в каком заказ приходит с сервера
 * (ORDJSON, ORDCH, EXCHANGEORDERDETAILS) и хранится в базе:
 * <pre>
 * {"orderId": 123, "status": 2, "reserved": false, "bound": true,
 *  "source": {точка}, "destination": {точка}, "waypoints": [{точка}, ...],
 *  "client": {"name", "phone", "counterparty", "counterpartyName"},
 *  "service": {"name", "shown"}, "priority": {"value", "name", "color"},
 *  "rate": {тариф}, "rateName": "...", "cost": фиксированная стоимость,
 *  "comment": "...", "extraInfo": "...", "time": "время подачи предварительного заказа",
 *  "markup": 10, "markupPercent": true, "discount": 5, "discountPercent": true,
 *  "extras": [{доп. услуга}], "noncash", "infoHidden", "locked", "chatEnabled",
 *  "driverOrder", "driverOrderSent", "timeout": минуты,
 *  "registered", "confirmedAt", "notifiedAt", "arrivedAt", "postponedAt": даты ISO 8601}
 * </pre>
 * Точки, клиент и тариф работают поверх вложенных объектов data, поэтому их изменения
 * сохраняются в заказе.
 */
public class Order extends JsonModel {
    public static final Parcelable.Creator<Order> CREATOR = new ParcelableFactory<Order>().create(Order.class);

    public Order() {
        super();
    }

    public Order(JSONObject data) {
        super(data);
    }

    /**
     * Malformed text throws IllegalArgumentException; null text gives an order with empty data.
     */
    public Order(String json) {
        super(parseObject(json));
    }

    /**
     * Переносит в заказ все поля, пришедшие с сервера.
     */
    public void update(JSONObject object) {
        // Each top-level key from the server overwrites the same key here, and keys the server
        // left out keep their stored values. A nested object such as source is replaced whole, not
        // merged.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            set(key, object.opt(key));
        }
    }

    /**
     * The id may arrive as a number or as a numeric string, so "123" gives 123; any other value
     * gives null.
     */
    public Integer getId() {
        return getInteger("orderId");
    }

    public void setId(Integer id) {
        set("orderId", id);
    }

    public Integer getStatus() {
        return getInteger("status");
    }

    public void setStatus(Integer status) {
        set("status", status);
    }

    public boolean isFinished() {
        return OrderStatuses.isClosed(getStatus());
    }

    public boolean isActive() {
        // Defined as the plain negation of isFinished, so every order is exactly one of the two.
        return !isFinished();
    }

    public boolean isInProgress() {
        return OrderStatuses.isInProgress(getStatus());
    }

    public boolean isConfirmed() {
        // Confirmation is not a stored flag: an order counts as confirmed once confirmedAt holds a
        // date that getDate can read.
        return getConfirmedAt() != null;
    }

    public Date getConfirmedAt() {
        return getDate("confirmedAt");
    }

    /**
     * The date is written as text through Utils.formatDate; null removes the field and so clears
     * confirmation.
     */
    public void setConfirmedAt(Date date) {
        set("confirmedAt", date);
    }

    public Date getNotifiedAt() {
        return getDate("notifiedAt");
    }

    public void setNotifiedAt(Date date) {
        set("notifiedAt", date);
    }

    public Date getArrivedAt() {
        return getDate("arrivedAt");
    }

    public void setArrivedAt(Date date) {
        set("arrivedAt", date);
    }

    public Date getPostponeTime() {
        return getDate("postponedAt");
    }

    public Date getRegisteredTime() {
        return getDate("registered");
    }

    /**
     * Минуты на ожидание клиента после оповещения.
     */
    public Integer getTimeoutMinutes() {
        return getInteger("timeout");
    }

    public boolean isReserved() {
        // This and the other boolean flags read as false when the field is absent.
        return getBoolean("reserved");
    }

    public void setReserved(boolean reserved) {
        set("reserved", reserved);
    }

    public boolean isBound() {
        return getBoolean("bound");
    }

    public void setBound(boolean bound) {
        set("bound", bound);
    }

    public boolean isDriverOrder() {
        return getBoolean("driverOrder");
    }

    public boolean isDriverOrderSent() {
        return getBoolean("driverOrderSent");
    }

    public void setDriverOrderSent(boolean sent) {
        set("driverOrderSent", sent);
    }

    public boolean isNoncash() {
        return getBoolean("noncash");
    }

    /**
     * Флаг из ORDDETAILS (параметр 12): безналичная оплата.
     */
    public void setNoncash(boolean noncash) {
        set("noncash", noncash);
    }

    public boolean isInfoHidden() {
        return getBoolean("infoHidden");
    }

    /**
     * Тариф заказа менять нельзя.
     */
    public boolean isLocked() {
        return getBoolean("locked");
    }

    public boolean isChatEnabled() {
        return getBoolean("chatEnabled");
    }

    public void setExtraInfo(String info) {
        set("extraInfo", info);
    }

    public String getComment() {
        return getString("comment");
    }

    /**
     * Writes the same comment field that getComment reads.
     */
    public void setNote(String note) {
        set("comment", note);
    }

    public String getTime() {
        // The scheduled time is kept as plain text and, unlike the other time fields, is not
        // parsed as a date.
        return getString("time");
    }

    public void setScheduledTime(String time) {
        set("time", time);
    }

    public boolean hasClient() {
        // Only a JSON object counts, so a client stored as any other type reads as absent.
        return data.optJSONObject("client") != null;
    }

    public Client getClient() {
        // Each call wraps the same nested object in a new Client, so edits made through it land in
        // this order's data.
        JSONObject client = data.optJSONObject("client");
        return client != null ? new Client(client) : null;
    }

    public void setClient(Client client) {
        set("client", client);
    }

    public boolean hasService() {
        return data.optJSONObject("service") != null;
    }

    public Service getService() {
        JSONObject service = data.optJSONObject("service");
        return service != null ? new Service(service) : null;
    }

    public boolean hasPriority() {
        return data.optJSONObject("priority") != null;
    }

    public PriorityLevel getPriority() {
        JSONObject priority = data.optJSONObject("priority");
        return priority != null ? new PriorityLevel(priority) : null;
    }

    public void setPriorityLevel(PriorityLevel level) {
        set("priority", level);
    }

    public boolean hasSource() {
        return data.optJSONObject("source") != null;
    }

    public Place getSource() {
        JSONObject place = data.optJSONObject("source");
        return place != null ? new Place(place) : null;
    }

    public void setSource(Place place) {
        set("source", place);
    }

    public boolean hasDestination() {
        return data.optJSONObject("destination") != null;
    }

    public Place getDestination() {
        JSONObject place = data.optJSONObject("destination");
        return place != null ? new Place(place) : null;
    }

    public void setDestination(Place place) {
        set("destination", place);
    }

    /**
     * Промежуточные точки маршрута между подачей и назначением.
     */
    public List<Place> getWaypoints() {
        // Entries that are not objects are skipped, so the list can be shorter than the stored
        // array.
        List<Place> places = new ArrayList<>();
        JSONArray array = data.optJSONArray("waypoints");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject place = array.optJSONObject(i);
                if (place != null) places.add(new Place(place));
            }
        }
        return places;
    }

    public boolean hasRoute() {
        // Source and destination alone do not make a route; at least one waypoint is needed.
        return !getWaypoints().isEmpty();
    }

    public boolean hasRate() {
        return data.optJSONObject("rate") != null;
    }

    public Rate getRate() {
        JSONObject rate = data.optJSONObject("rate");
        return rate != null ? new Rate(rate) : null;
    }

    public void setRate(Rate rate) {
        set("rate", rate);
    }

    public void setRateName(String name) {
        set("rateName", name);
    }

    public boolean hasFixedCost() {
        return getFixedCost() != null;
    }

    public BigDecimal getFixedCost() {
        return getDecimal("cost");
    }

    public void clearExtras() {
        // Removes the whole array; the next addExtra starts a new one.
        data.remove("extras");
    }

    public void addExtra(OrderExtra extra) {
        JSONArray extras = data.optJSONArray("extras");
        // The new array is put into data before the extra is appended, so the appended item ends
        // up in the stored array.
        if (extras == null) {
            extras = new JSONArray();
            set("extras", extras);
        }
        extras.put(extra.data);
    }

    private List<OrderExtra> getExtras() {
        List<OrderExtra> extras = new ArrayList<>();
        JSONArray array = data.optJSONArray("extras");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject extra = array.optJSONObject(i);
                if (extra != null) extras.add(new OrderExtra(extra));
            }
        }
        return extras;
    }

    /**
     * Доп. услуги заказа через запятую: название из списка услуг службы (или свое), при
     * количестве больше одного - "название xN".
     */
    public CharSequence getExtrasText(List<GlobalExtra> serviceExtras) {
        List<String> names = new ArrayList<>();
        for (OrderExtra extra : getExtras()) {
            String name = extra.getName();
            // A service-list name for the same id takes precedence over the extra's own name: id 7
            // with count 2, listed by the service as "Child seat", becomes "Child seat x2".
            if (serviceExtras != null && extra.getId() != null) {
                for (GlobalExtra serviceExtra : serviceExtras) {
                    if (extra.getId().equals(serviceExtra.getId())) {
                        name = serviceExtra.getName();
                        break;
                    }
                }
            }
            // An extra whose resolved name is empty is left out of the text entirely.
            if (StringUtils.isEmpty(name)) continue;
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale.
            names.add(extra.getCount() > 1
                    ? String.format(Locale.ENGLISH, "%s x%d", name, extra.getCount()) : name);
        }
        return StringUtils.join(names, ", ");
    }

    public void setMarkupPercent(boolean percent) {
        set("markupPercent", percent);
    }

    public void setMarkup(BigDecimal markup) {
        set("markup", markup);
    }

    /**
     * Наценки заказа и его точек подачи и назначения: пары (значение, в процентах ли).
     */
    private List<Object[]> getMarkups() {
        List<Object[]> markups = new ArrayList<>();
        // The order-level markup comes first, then source, then destination, and this also fixes
        // the order of the parts in getMarkupDescription.
        addMarkup(markups, getDecimal("markup"), getBoolean("markupPercent"));
        Place source = getSource();
        if (source != null) addMarkup(markups, source.getMarkup(), source.isMarkupPercent());
        Place destination = getDestination();
        if (destination != null) addMarkup(markups, destination.getMarkup(), destination.isMarkupPercent());
        return markups;
    }

    private static void addMarkup(List<Object[]> markups, BigDecimal value, boolean percent) {
        // A null or zero value adds nothing, so 0% and 0.00 markups appear neither in totals nor
        // in text.
        if (value != null && value.signum() != 0) markups.add(new Object[]{value, percent});
    }

    public boolean hasMarkup() {
        return !getMarkups().isEmpty();
    }

    /**
     * Стоимость без наценок: фиксированная стоимость заказа, иначе цена фиксированного тарифа
     * заказа, если считать по нему.
     */
    private BigDecimal getBaseAmount(Integer rateId) {
        // A fixed cost takes precedence over any rate and applies whatever rateId is asked for.
        if (hasFixedCost()) return getFixedCost();
        Rate rate = getRate();
        // The rate's fixed price counts only when no rateId is given or when it matches the
        // order's rate. Otherwise the base is zero, and percentage markups then also come to zero.
        if (rate != null && rate.isFixed() && rate.getFixedPrice() != null
                && (rateId == null || rateId.equals(rate.getId()))) {
            return rate.getFixedPrice();
        }
        return BigDecimal.ZERO;
    }

    private static BigDecimal percentOf(BigDecimal amount, BigDecimal percent) {
        // Dividing by 100 always has an exact decimal result, so divide without a MathContext
        // cannot throw here; for example 150.00 and 10 give 1500.00 / 100 = 15.00.
        return amount.multiply(percent).divide(BigDecimal.valueOf(100));
    }

    /**
     * Сумма заказа по тарифу rateId вместе с наценками.
     */
    public BigDecimal getAmount(Integer rateId) {
        BigDecimal base = getBaseAmount(rateId);
        // Example: fixed cost 150, an order markup of 10 percent and a destination markup of 50
        // give 150 + 15 + 50 = 215.
        return base.add(getMarkupAmount(base));
    }

    /**
     * Сумма наценок к стоимости base: процентные считаются от нее.
     */
    public BigDecimal getMarkupAmount(BigDecimal base) {
        BigDecimal amount = BigDecimal.ZERO;
        for (Object[] markup : getMarkups()) {
            BigDecimal value = (BigDecimal) markup[0];
            // Each percentage is taken from the base alone, not from the base plus earlier
            // markups, so two 10 percent markups on 100 add 20, not 21.
            amount = amount.add((Boolean) markup[1] ? percentOf(base, value) : value);
        }
        return amount;
    }

    /**
     * Наценки текстом, суммы по формату amountFormat: "10% (15.00), 50.00"; null, если их нет.
     */
    public String getMarkupDescription(Integer rateId, String amountFormat) {
        List<String> parts = new ArrayList<>();
        // This is the same base that getAmount uses for the same rateId, so the amounts in
        // brackets match what getAmount adds.
        BigDecimal base = getBaseAmount(rateId);
        for (Object[] markup : getMarkups()) {
            BigDecimal value = (BigDecimal) markup[0];
            // toPlainString keeps the percent out of exponent form; amountFormat is applied in the
            // default locale.
            parts.add((Boolean) markup[1]
                    ? String.format("%s%% (%s)", value.toPlainString(), String.format(amountFormat, percentOf(base, value)))
                    : String.format(amountFormat, value));
        }
        return parts.isEmpty() ? null : StringUtils.join(parts, ", ");
    }

    /**
     * Скидка: сумма или, при discountPercent, процент от суммы заказа.
     */
    public BigDecimal getDiscount() {
        BigDecimal discount = getDecimal("discount");
        // A missing or unreadable discount counts as zero, so callers never get null.
        return discount != null ? discount : BigDecimal.ZERO;
    }

    /**
     * Скидка в деньгах от суммы amount.
     */
    public BigDecimal getDiscountAmount(BigDecimal amount) {
        // Example: discount 10 with discountPercent on an amount of 215 gives 2150 / 100 = 21.5;
        // without the flag the amount is ignored and 10 is returned.
        return getBoolean("discountPercent") ? percentOf(amount, getDiscount()) : getDiscount();
    }

    public String getDiscountDescription(BigDecimal amount, String amountFormat) {
        BigDecimal discount = getDiscount();
        // A fixed discount is formatted on its own, so amount may be null on this path.
        if (!getBoolean("discountPercent")) return String.format(amountFormat, discount);
        String percent = discount.toPlainString() + "%";
        // With a percentage and no amount, only the percent is shown, e.g. "5%". With amount 200
        // and format "%.2f" in an English locale, it becomes "5% (10.00)".
        return amount == null ? percent
                : String.format("%s (%s)", percent, String.format(amountFormat, getDiscountAmount(amount)));
    }
}
