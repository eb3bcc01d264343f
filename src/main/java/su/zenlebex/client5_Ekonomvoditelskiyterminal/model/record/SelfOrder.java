package su.zenlebex.client5_Ekonomvoditelskiyterminal.model.record;

import java.util.Date;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

/**
 * Поездка, которую водитель выполнил без заказа сервера ($DORDS/$DORDSJSON): итог счетчика,
 * пробег, время стоянки и время регистрации. Хранится как заказ (driverOrder), в данных которого
 * счетчик по окончании поездки записал "fare", "distance" (м) и "standingTime" (с).
 */
public class SelfOrder {
    public static class Meter {
        public double fare;
        public Integer tariffId;
    }

    public final Meter meter = new Meter();
    public int distance;
    public int standingTime;
    public Date registeredAt;

    public SelfOrder(Order order) {
        meter.fare = order.data.optDouble("fare", 0.0);
        meter.tariffId = order.hasRate() ? order.getRate().getId() : null;
        distance = order.data.optInt("distance", 0);
        standingTime = order.data.optInt("standingTime", 0);
        registeredAt = order.getRegisteredTime() != null ? order.getRegisteredTime() : new Date();
    }
}
