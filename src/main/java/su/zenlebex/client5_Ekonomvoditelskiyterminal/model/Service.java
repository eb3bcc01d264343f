/*
 * Holds the dispatch service an order came from as JSON, exposing its name and whether it is
 * shown, and passes through a Parcel via CREATOR.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Служба (диспетчерская), от которой пришел заказ; shown - показывать ли ее водителю.
 */
public class Service extends JsonModel {
    public static final Parcelable.Creator<Service> CREATOR = new ParcelableFactory<Service>().create(Service.class);

    public Service() {
        super();
    }

    public Service(JSONObject data) {
        super(data);
    }

    public String getName() {
        return getString("name");
    }

    public boolean isShown() {
        return getBoolean("shown");
    }
}
