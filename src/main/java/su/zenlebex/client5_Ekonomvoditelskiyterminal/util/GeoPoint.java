package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

/**
 * Географическая точка: x - долгота, y - широта, angle - направление движения (или высота).
 */
public class GeoPoint {
    public Double x;
    public Double y;
    public Double angle;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public GeoPoint(Double x, Double y, Double angle) {
        set(x, y, angle);
    }

    public void set(Double x, Double y, Double angle) {
        this.x = x;
        this.y = y;
        this.angle = angle;
    }
}
