package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * Профиль работы водителя (PROFILESTATUS): id, название, точка начала работы и время начала.
 * distance - расстояние от водителя до точки профиля, считается сервисом.
 */
public class Profile extends JsonModel {
    private Double distance;

    public Profile(JSONObject data) {
        super(data);
    }

    public Integer getId() {
        return getInteger("id");
    }

    public String getName() {
        return getString("name");
    }

    public double getLatitude() {
        return data.optDouble("lat", 0.0);
    }

    public double getLongitude() {
        return data.optDouble("lon", 0.0);
    }

    public Date getStartTime() {
        return getDate("startTime");
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
