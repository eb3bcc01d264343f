/*
 * Runs the taxometer against a SkatService subclass that ignores tariff broadcasts and records
 * each result notification. Time moves forward only by idling the main looper's clock. The tests
 * cover a metered fare built from waiting, distance, trip time and idle time; a fixed price plus
 * paid waiting taken from a standing rate; expression evaluation; and trip state saved on
 * shutdown, restored on restart and cleared once the trip ends.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;

@RunWith(RobolectricTestRunner.class)
public class TaxometerTest {
    private final List<Object[]> results = new ArrayList<>();
    private SkatService service;
    private Order order;

    @Before
    public void setUp() throws Exception {
        // The instance initializer attaches the application as base context, so the service has a
        // context without going through the Android service lifecycle.
        service = new SkatService() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public void broadcastTariffState(boolean isRunning, float distance, BigDecimal amount, int totalDistance,
                    int idleTime, String tariffCode, float speed, int intraCityAmount, int intercityAmount,
                    boolean isIntercity, String s0, String s1, String s2) {
            }

            @Override
            public void notifyTaxometrResult(Order currentOrder, TaxometrResult result, int state) {
                // Records the order, result and state of each notification so the test can check
                // one notification per stop.
                results.add(new Object[]{currentOrder, result, state});
            }
        };
        order = new Order(new JSONObject("{\"orderId\":77}"));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only the latitude varies. One degree of latitude is about 111.2 km, so a step of 1/111.2
     * degrees is about 1 km.
     */
    private static Location fix(double lat, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(52.4);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Rate rate(String json) throws Exception {
        return new Rate(new JSONObject(json));
    }

    @Test
    public void meteredFareCountsDistanceTimeWaitingAndIdle() throws Exception {
        Taxometer taxometer = new Taxometer(service);
        taxometer.setRate(rate("{\"id\":1,\"name\":\"Город\",\"km_price\":20,\"minute_price\":3,\"stand_price\":5,\"free_minutes\":2}"));
        taxometer.setGpsFixed(true);
        // клиент не выходит 5 минут: 2 бесплатные, 3 по 5
        taxometer.start(order, true, true);
        idle(300);
        assertEquals(Taxometer.STATE_WAITING, taxometer.getState());
        // The two-argument start with false switches the same order from waiting to the trip.
        taxometer.start(order, false);
        taxometer.onLocation(fix(55.70, 10f));
        idle(60);
        taxometer.onLocation(fix(55.70 + 1 / 111.2, 10f));
        // стоит 2 минуты: простой; пауза минуту ничего не добавляет
        taxometer.onLocation(fix(55.70 + 1 / 111.2, 0f));
        idle(120);
        taxometer.pause();
        idle(60);
        // A fix far away that arrives while paused adds no distance; the total stays at about 1000
        // m.
        taxometer.onLocation(fix(55.80, 10f));
        taxometer.pause();

        assertEquals(1000, taxometer.getDistance(), 5);
        assertEquals(300, taxometer.getWaitTime());
        // Trip time is 60 seconds moving plus 120 seconds standing; the paused minute is not
        // counted.
        assertEquals(180, taxometer.getTripTime());
        assertEquals(120, taxometer.getIdleTime());
        // 1 км * 20 + 3 мин * 3 + 3 мин ожидания * 5 + 2 мин простоя * 5
        assertEquals(54.0, taxometer.getCost().doubleValue(), 0.1);
        // Worked: km_price 20 * 2 = 40, plus (10 - 4) / 3 = 2, plus fixed_price, which is 0 for
        // this non-fixed rate, gives 42.00.
        assertEquals(new BigDecimal("42.00"), taxometer.evaluate("km_price * 2 + (10 - 4) / 3 + fixed_price"));
        // An unknown variable makes the whole expression evaluate to null.
        assertEquals(null, taxometer.evaluate("km_price * tips"));

        // Stopping sends exactly one notification, and its result total equals the running cost.
        TaxometrResult result = taxometer.stop();
        assertFalse(taxometer.isRunning());
        assertEquals(1, results.size());
        assertEquals(order, results.get(0)[0]);
        assertEquals(result, results.get(0)[1]);
        assertEquals(taxometer.getCost(), result.getTotal());
        assertEquals(300, results.get(0)[2]);
    }

    @Test
    public void fixedPriceAddsOnlyPaidWaitingOfStandingRate() throws Exception {
        Taxometer taxometer = new Taxometer(service);
        Rate fixed = rate("{\"id\":2,\"fixed\":true,\"price\":300,\"km_price\":50}");
        fixed.setStandingRate(rate("{\"id\":3,\"stand_price\":4,\"free_minutes\":5}"));
        taxometer.setRate(fixed);
        taxometer.setGpsFixed(true);
        taxometer.start(order, true, true);
        idle(480);
        taxometer.start(order, false);
        taxometer.onLocation(fix(55.70, 10f));
        idle(600);
        taxometer.onLocation(fix(55.75, 10f));
        // Worked: 8 minutes of waiting minus 5 free minutes leaves 3 minutes at 4, which is 12,
        // added to 300. The roughly 5.5 km at km_price 50 and the 10 minutes of trip add nothing
        // under a fixed price.
        assertEquals(new BigDecimal("312.00"), taxometer.getCost());
        taxometer.setFixedCost(new BigDecimal("250"));
        // A new fixed cost keeps the paid waiting: 250 + 12.
        assertEquals(new BigDecimal("262.00"), taxometer.getCost());
    }

    @Test
    public void runningTripSurvivesServiceRestart() throws Exception {
        Taxometer taxometer = new Taxometer(service);
        taxometer.setRate(rate("{\"id\":1,\"km_price\":20,\"minute_price\":3}"));
        taxometer.setGpsFixed(true);
        taxometer.start(order, false, true);
        taxometer.onLocation(fix(55.70, 10f));
        idle(120);
        taxometer.onLocation(fix(55.70 + 1 / 111.2, 10f));
        // Shutdown saves the trip state; the minute idled afterwards falls in the gap and is not
        // counted.
        taxometer.shutdown();
        idle(60);

        Taxometer restarted = new Taxometer(service);
        // Loading the state and then starting the same order resumes the trip instead of starting
        // over.
        restarted.loadState();
        restarted.start(order, false);
        idle(60);
        assertTrue(restarted.isRunning());
        assertEquals(taxometer.getDistance(), restarted.getDistance(), 0.001);
        // пока службы нет, время не идет: 120 + 60 секунд
        assertEquals(180, restarted.getTripTime());
        // Worked: 1 km at 20 plus 3 minutes at 3 gives 29.
        assertEquals(20 + 3 * 3, restarted.getCost().doubleValue(), 0.1);

        // после конца поездки ни перезапуск, ни следующая поездка не продолжают ее счет
        restarted.stop();
        // After stop, the saved state is cleared, so a fresh load starts at zero distance.
        Taxometer afterEnd = new Taxometer(service);
        afterEnd.loadState();
        assertEquals(0, afterEnd.getDistance(), 0);
        // Starting again after the end opens a new trip with zero distance and time.
        restarted.start(order, false);
        assertEquals(0, restarted.getDistance(), 0);
        assertEquals(0, restarted.getTripTime());
    }
}
