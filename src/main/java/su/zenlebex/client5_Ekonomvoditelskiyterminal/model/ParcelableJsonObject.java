package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Объект, который хранится и передается через Parcel в виде JSON.
 * Наследник объявляет CREATOR через util.ParcelableFactory.
 */
public abstract class ParcelableJsonObject implements Parcelable {

    public abstract JSONObject toJson();

    public abstract void fromJson(JSONObject json);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }
}
