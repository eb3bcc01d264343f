/*
 * Tests whether a coordinate lies inside a district boundary stored as a JSON array of [latitude,
 * longitude] pairs, using the even-odd crossing rule over the polygon's edges; fewer than three
 * vertices contain nothing.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Граница района (POLYGONS): {"id": 3, "points": [[широта, долгота], ...]}.
 * По ней сервис определяет, в каком районе находится водитель.
 */
public class RegionPolygon extends JsonModel {
    public static final Parcelable.Creator<RegionPolygon> CREATOR =
            new ParcelableFactory<RegionPolygon>().create(RegionPolygon.class);

    public RegionPolygon() {
        super();
    }

    public RegionPolygon(JSONObject data) {
        super(data);
    }

    public Integer getId() {
        return getInteger("id");
    }

    /**
     * Лежит ли точка внутри многоугольника (правило четности пересечений луча).
     */
    public boolean contains(double latitude, double longitude) {
        JSONArray points = data.optJSONArray("points");
        if (points == null || points.length() < 3) return false;
        boolean inside = false;
        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // vertex back to the first is also tested.
        for (int i = 0, j = points.length() - 1; i < points.length(); j = i++) {
            JSONArray a = points.optJSONArray(i);
            JSONArray b = points.optJSONArray(j);
            double latA = a.optDouble(0), lonA = a.optDouble(1);
            double latB = b.optDouble(0), lonB = b.optDouble(1);
            // An edge counts only when it straddles the point's latitude, which also ensures latB
            // differs from latA before the division. The crossing longitude is interpolated, and
            // each crossing at a greater longitude than the point flips inside.
            if ((latA > latitude) != (latB > latitude)
                    && longitude < (lonB - lonA) * (latitude - latA) / (latB - latA) + lonA) {
                inside = !inside;
            }
        }
        return inside;
    }
}
