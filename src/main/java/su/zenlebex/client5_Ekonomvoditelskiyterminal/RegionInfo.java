package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Район (стоянка) из файла "regions": имя и счётчики, которые сервер шлёт командами RGN, Q и F.
 */
public class RegionInfo {

    public final String name;
    private int driverCount = 0;
    private Integer freeOrderCount = 0;

    public RegionInfo(String name) {
        this.name = name;
    }

    public int getDriverCount() {
        return driverCount;
    }

    public void setDriverCount(int driverCount) {
        this.driverCount = driverCount;
    }

    public Integer getFreeOrderCount() {
        return freeOrderCount;
    }

    public void setFreeOrderCount(Integer freeOrderCount) {
        this.freeOrderCount = freeOrderCount;
    }
}
