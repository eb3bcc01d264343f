/*
 * Holds an order priority as JSON with a numeric value, a name and a colour string, each stored by
 * key through the inherited accessors; CREATOR lets it pass through a Parcel.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Приоритет заказа: значение, название и цвет индикатора ("#RRGGBB").
 */
public class PriorityLevel extends JsonModel {
    public static final Parcelable.Creator<PriorityLevel> CREATOR =
            new ParcelableFactory<PriorityLevel>().create(PriorityLevel.class);

    public PriorityLevel() {
        super();
    }

    public PriorityLevel(JSONObject data) {
        super(data);
    }

    /**
     * Stored under the key "value"; this class has no getter for it.
     */
    public void setValue(double value) {
        set("value", value);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getColor() {
        return getString("color");
    }

    public void setColor(String color) {
        set("color", color);
    }
}
