/*
 * Keeps a service-wide extra in a typed GlobalExtraEntity instead of raw JSON, and converts it to
 * and from JSON by hand. fromJson fills all four entity fields and toJson builds a fresh object
 * from them, so both must list the same keys.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.GlobalExtraEntity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Доп. услуга службы (из EXTRAS): id, название, цена или формула цены.
 */
public class GlobalExtra extends ParcelableJsonObject {
    public static final Parcelable.Creator<GlobalExtra> CREATOR =
            new ParcelableFactory<GlobalExtra>().create(GlobalExtra.class);

    /**
     * Public, and the entity given to the constructor is kept by reference, so changes made to it
     * elsewhere show here.
     */
    public GlobalExtraEntity data;

    public GlobalExtra() {
        data = new GlobalExtraEntity();
    }

    public GlobalExtra(GlobalExtraEntity data) {
        this.data = data;
    }

    public GlobalExtra(JSONObject json) {
        // this() creates the entity first, because fromJson writes straight into it.
        this();
        fromJson(json);
    }

    public Integer getId() {
        return data.id;
    }

    public String getName() {
        return data.name;
    }

    public String getFormula() {
        return data.formula;
    }

    public void setPrice(Number price) {
        // Any Number is stored as a double, so an Integer 150 becomes 150.0; null clears the
        // price.
        data.price = price != null ? price.doubleValue() : null;
    }

    @Override
    public JSONObject toJson() {
        // A new object is built on every call, so edits to the result do not reach data; org.json
        // drops keys whose value is null.
        JSONObject json = new JSONObject();
        try {
            json.put("id", data.id);
            json.put("name", data.name);
            json.put("formula", data.formula);
            json.put("price", data.price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // A missing or JSON-null id gives null rather than the 0 that optInt would return.
        data.id = json.has("id") && !json.isNull("id") ? json.optInt("id") : null;
        // isNull is also true for a missing key, so absent text fields become null.
        data.name = json.isNull("name") ? null : json.optString("name", null);
        data.formula = json.isNull("formula") ? null : json.optString("formula", null);
        data.price = json.has("price") && !json.isNull("price") ? json.optDouble("price") : null;
    }
}
