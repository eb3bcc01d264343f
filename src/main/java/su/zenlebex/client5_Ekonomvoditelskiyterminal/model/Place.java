/*
 * Holds a route point as JSON fields read and written through the inherited accessors. It adds
 * three computations on top: a great-circle distance to a GeoPoint, equality by the full JSON
 * text, and a display string built from the address, or else from the street and house.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.GeoPoint;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Точка маршрута: адрес (или улица, дом, город), название, район, комментарий, координаты
 * и наценка за точку (в процентах или суммой).
 */
public class Place extends JsonModel {
    public static final Parcelable.Creator<Place> CREATOR = new ParcelableFactory<Place>().create(Place.class);

    /**
     * Mean Earth radius in metres used by the haversine formula in distanceTo, so the result comes
     * out in metres.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    public Place() {
        super();
    }

    public Place(JSONObject data) {
        super(data);
    }

    /**
     * Takes longitude first and latitude second, the same order as GeoPoint's x and y.
     */
    public Place(double lon, double lat) {
        super();
        setLon(lon);
        setLat(lat);
    }

    public String getAddress() {
        return getString("address");
    }

    public void setAddress(String address) {
        set("address", address);
    }

    public void setDistrict(String district) {
        set("district", district);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getStreet() {
        return getString("street");
    }

    public void setStreet(String street) {
        set("street", street);
    }

    public String getHouse() {
        return getString("house");
    }

    public void setHouse(String house) {
        set("house", house);
    }

    public String getCity() {
        return getString("city");
    }

    public void setComment(String comment) {
        set("comment", comment);
    }

    public Double getLatitude() {
        return getDouble("lat");
    }

    public void setLat(Double lat) {
        set("lat", lat);
    }

    public Double getLongitude() {
        return getDouble("lon");
    }

    public void setLon(Double lon) {
        set("lon", lon);
    }

    public boolean isMarkupPercent() {
        return getBoolean("markupPercent");
    }

    public void setMarkupPercent(boolean percent) {
        set("markupPercent", percent);
    }

    public BigDecimal getMarkup() {
        return getDecimal("markup");
    }

    public void setMarkup(BigDecimal markup) {
        set("markup", markup);
    }

    /**
     * Расстояние в метрах до точки (x - долгота, y - широта); без координат - бесконечность.
     */
    public double distanceTo(GeoPoint point) {
        // A missing coordinate on either side gives Double.MAX_VALUE, so the point compares as
        // farther away than any real distance.
        Double lat = getLatitude(), lon = getLongitude();
        if (lat == null || lon == null || point == null || point.x == null || point.y == null) {
            return Double.MAX_VALUE;
        }
        // Haversine formula: a is the squared half-chord between the points and the atan2 term is
        // the central angle. For example, two points one degree of latitude apart on the same
        // longitude come out about 111 195 m apart.
        double dLat = Math.toRadians(point.y - lat);
        double dLon = Math.toRadians(point.x - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(point.y))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Точки равны, если равны все их данные.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the serialized JSON text, and hashCode hashes that same text, so equal points
        // always have equal hash codes in sets and maps.
        return o instanceof Place && data.toString().equals(((Place) o).data.toString());
    }

    @Override
    public int hashCode() {
        return data.toString().hashCode();
    }

    /**
     * Адрес для показа: адрес с сервера, иначе улица и дом.
     */
    @Override
    public String toString() {
        String address = getAddress();
        // Street and house are used only when the address is empty. For example, street "Lenina"
        // and house "5" give "Lenina, 5"; a street alone gives the street, a house alone gives the
        // house, and neither gives an empty string.
        if (!StringUtils.isEmpty(address)) return address;
        String street = getStreet();
        String house = getHouse();
        if (StringUtils.isEmpty(street)) return house != null ? house : "";
        return StringUtils.isEmpty(house) ? street : street + ", " + house;
    }
}
