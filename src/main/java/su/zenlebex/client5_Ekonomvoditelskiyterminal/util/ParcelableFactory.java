/*
 * Builds a Parcelable.Creator for any ParcelableJsonObject subclass, restoring it from a Parcel
 * that holds one JSON string. createFromParcel reads that string, creates the object through its
 * no-argument constructor and fills it with fromJson. The writing side must therefore put exactly
 * that one JSON string into the parcel.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ParcelableJsonObject;

/**
 * Создает Parcelable.Creator для ParcelableJsonObject: объект восстанавливается
 * конструктором без параметров и fromJson из записанного JSON.
 */
public class ParcelableFactory<T> {

    public <E extends ParcelableJsonObject> Parcelable.Creator<E> create(final Class<E> type) {
        return new Parcelable.Creator<E>() {
            @Override
            public E createFromParcel(Parcel source) {
                try {
                    // Needs an accessible no-argument constructor; without one, or with unparsable
                    // JSON, unparcelling throws a RuntimeException wrapping the cause.
                    E object = type.newInstance();
                    object.fromJson(new JSONObject(source.readString()));
                    return object;
                } catch (InstantiationException | IllegalAccessException | JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public E[] newArray(int size) {
                // Array.newInstance creates an array of the real runtime class, so the unchecked
                // cast to E[] holds.
                return (E[]) Array.newInstance(type, size);
            }
        };
    }
}
