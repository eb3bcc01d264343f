package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.GeoPoint;

/**
 * Маршрут: откуда, промежуточные точки, куда и текущее положение. Его показывают текстом
 * (TextRouteView), на карте (MapRouteView) и с переключением между ними (RouteToggleView).
 */
public interface RouteModel {

    void updatePosition(Double longitude, Double latitude, Double rotationAngle);

    void sendWaypoints();

    void addWaypoint(String latitude, String longitude);

    Place getSrc();

    Place getDst();

    GeoPoint getPosition();

    List<Place> getWaypoints();

    void reset();

    void setSrc(Place src);

    void setDst(Place dst);

    void setWaypoints(List<Place> waypoints);
}
