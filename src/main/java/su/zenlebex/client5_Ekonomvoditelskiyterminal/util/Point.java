package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

/**
 * Точка на экране с расстоянием до другой точки.
 */
public class Point extends android.graphics.Point {

    public Point() {
        super();
    }

    public Point(int x, int y) {
        super(x, y);
    }

    public double distanceTo(Point other) {
        return Math.hypot(other.x - x, other.y - y);
    }
}
