/*
 * Wraps an AdvertData record as a Model, converting it to and from JSON and formatting its
 * timestamp for display. Every getter and setter reads or writes the wrapped record directly, and
 * CREATOR, built by ParcelableFactory, makes the class Parcelable.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.AdvertData;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class Advert extends Model<AdvertData> {
    public final static Parcelable.Creator<Advert> CREATOR = new ParcelableFactory<Advert>().create(Advert.class);

    public Advert() {
        data = new AdvertData();
    }

    /**
     * text and pushId stay unset here.
     */
    public Advert(Integer id, String title, String timestamp) {
        data = new AdvertData();
        data.id = id;
        data.title = title;
        data.timestamp = timestamp;
    }

    public Advert(AdvertData data) {
        // Stores the given record itself, so setters on this Advert change the caller's object
        // too.
        this.data = data;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", data.id);
            object.put("title", data.title);
            object.put("timestamp", data.timestamp);

            // text and pushId are written only when not empty; id, title and timestamp are always
            // put.
            if (!StringUtils.isEmpty(data.text))
                object.put("text", data.text);

            if (!StringUtils.isEmpty(data.pushId))
                object.put("pushId", data.pushId);
        } catch (JSONException e) {
            // On an exception the object is returned with the keys added before it.
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public void fromJson(JSONObject object) {
        try {
            // Each key is read only when present and not null, so absent keys keep the current
            // values. A value of the wrong type, such as id "x", throws. That skips every later
            // key but keeps the ones already set.
            if (object.has("id") && !object.isNull("id"))
                setId(object.getInt("id"));

            if (object.has("title") && !object.isNull("title"))
                setTitle(object.getString("title"));

            if (object.has("timestamp") && !object.isNull("timestamp"))
                setTimestamp(object.getString("timestamp"));

            if (object.has("text") && !object.isNull("text"))
                setText(object.getString("text"));

            if (object.has("pushId") && !object.isNull("pushId"))
                setPushId(object.getString("pushId"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFormattedDate() {
        // The pattern gives day.month on one line and hour:minute on the next, e.g. "05.03" then
        // "14:30".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM\nHH:mm");
        if (!StringUtils.isEmpty(data.timestamp)) {
            try {
                // The timestamp is read as milliseconds since the epoch. Non-numeric text such as
                // "yesterday" is logged and falls through to the current time, as does an empty or
                // null timestamp.
                return dateFormat.format(new Date(Long.valueOf(data.timestamp)));
            }
            catch (NumberFormatException e) {
                Log.w("advert", "Advert date format exception: " + e.getMessage());
            }
        }
        return dateFormat.format(new Date());
    }

    public Integer getId() {
        return data.id;
    }
    public void setId(Integer id) {
        data.id = id;
    }

    public String getTimestamp() {
        return data.timestamp;
    }
    public void setTimestamp(String timestamp) {
        data.timestamp = timestamp;
    }

    public String getTitle() {
        return data.title;
    }
    public void setTitle(String title) {
        data.title = title;
    }

    public String getText() {
        return data.text;
    }
    public void setText(String text) {
        data.text = text;
    }

    public void setPushId(String pushId) {
        data.pushId = pushId;
    }
}
