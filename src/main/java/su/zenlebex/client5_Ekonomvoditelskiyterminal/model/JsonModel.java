package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.Utils;

/**
 * Модель, которая хранит свои данные в JSON-объекте data: в нем она пишется в базу,
 * передается через Parcel и приходит с сервера. Вложенные модели (точки, клиент, тариф)
 * работают поверх вложенных объектов того же data, поэтому их изменения сразу видны в
 * родительской модели.
 */
public abstract class JsonModel extends ParcelableJsonObject {
    public JSONObject data;

    protected JsonModel() {
        this(new JSONObject());
    }

    protected JsonModel(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    /**
     * Разбирает JSON-текст; null дает пустой объект.
     */
    protected static JSONObject parseObject(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON: " + json, e);
        }
    }

    @Override
    public JSONObject toJson() {
        return data;
    }

    @Override
    public void fromJson(JSONObject json) {
        data = json;
    }

    protected boolean has(String key) {
        return data.has(key) && !data.isNull(key);
    }

    protected String getString(String key) {
        return has(key) ? data.optString(key) : null;
    }

    protected Integer getInteger(String key) {
        if (!has(key)) return null;
        Object value = data.opt(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Double getDouble(String key) {
        if (!has(key)) return null;
        double value = data.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    protected BigDecimal getDecimal(String key) {
        if (!has(key)) return null;
        try {
            return new BigDecimal(data.opt(key).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected boolean getBoolean(String key) {
        return data.optBoolean(key, false);
    }

    protected Date getDate(String key) {
        return Utils.parseDate(getString(key));
    }

    /**
     * Записывает значение; null удаляет ключ. Дата пишется строкой, модель - своими данными.
     */
    protected void set(String key, Object value) {
        if (value instanceof Date) value = Utils.formatDate((Date) value);
        if (value instanceof JsonModel) value = ((JsonModel) value).data;
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
