/*
 * Tests the order queries of AppDatabase's orders store on the Robolectric application's database
 * file. Orders are built as Order objects and saved through their data JSON. forget() closes and
 * clears the singleton by reflection before and after each test, and also midway through the
 * restart test, so getInstance then opens a new instance over the same file.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.record.SelfOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.status.OrderStatuses;

/** The order queries the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        forget();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        forget();
    }

    // как при новом запуске процесса: экземпляр создаётся заново над тем же файлом
    private static void forget() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first setUp can run before any instance exists, hence the null check.
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    private Order order(int id, Integer status) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        return order;
    }

    /**
     * Joins ids with single spaces, for example "3 4".
     */
    private static String ids(List<Order> orders) {
        StringBuilder s = new StringBuilder();
        for (Order o : orders) s.append(o.getId()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void firstQueuedOrderIsTheEarliestUnacceptedOfferAndKeepsItsPlaceWhenSaved() {
        // The fixture covers a booking, an accepted order (confirmedAt set), two offers, a
        // completed order and a booking with status 95.
        Order booking = order(1, OrderStatuses.CONFIRMED);
        booking.setReserved(true);
        db.orders.save(booking.data);
        Order accepted = order(2, OrderStatuses.CONFIRMED);
        accepted.setConfirmedAt(new Date());
        db.orders.save(accepted.data);
        db.orders.save(order(3, OrderStatuses.OFFERED).data);
        db.orders.save(order(4, OrderStatuses.OFFERED).data);
        db.orders.save(order(5, OrderStatuses.COMPLETED).data);
        Order cancelledBooking = order(6, 95);
        cancelledBooking.setReserved(true);
        db.orders.save(cancelledBooking.data);

        Order third = db.orders.findOrder(3);
        third.setStatus(OrderStatuses.NEW);
        // Saving order 3 again with a new status updates it in place, so it still comes before 4.
        db.orders.save(third.data);

        assertEquals("3 4", ids(db.orders.getProposed()));
        // Only booking 1 counts as queued; the status 95 booking and the accepted order 2 do not.
        assertEquals("1", ids(db.orders.getQueued()));
        // getFirst returns order 3 with its updated status.
        assertEquals(Integer.valueOf(OrderStatuses.NEW), db.orders.getFirst().getStatus());

        db.orders.delete(3);
        assertEquals(Integer.valueOf(4), db.orders.getFirst().getId());
        db.orders.delete(4);
        // With both offers deleted, getFirst returns null; bookings and accepted orders are never
        // returned as first.
        assertNull(db.orders.getFirst());
    }

    @Test
    public void unregisteredSelfOrdersAreFinishedUnsentDriverTripsAndOnlyTheyAreCleared() throws Exception {
        // A driver's own trip with its fare, distance and standing time; own trips here have
        // negative ids.
        Order trip = new Order(new JSONObject().put("driverOrder", true).put("fare", 350.5)
                .put("distance", 4200).put("standingTime", 120));
        trip.setId(-1);
        trip.setStatus(OrderStatuses.COMPLETED);
        db.orders.save(trip.data);
        Order sent = new Order(new JSONObject().put("driverOrder", true));
        sent.setId(-2);
        sent.setStatus(OrderStatuses.COMPLETED);
        sent.setDriverOrderSent(true);
        db.orders.save(sent.data);
        Order running = new Order(new JSONObject().put("driverOrder", true));
        running.setId(-3);
        running.setStatus(OrderStatuses.IN_PROGRESS);
        db.orders.save(running.data);
        // A completed order that is not the driver's own.
        db.orders.save(order(10, OrderStatuses.COMPLETED).data);

        List<SelfOrder> self = db.orders.findUnregisteredSelfOrders();
        // Only -1 qualifies: -2 was already sent, -3 is not completed, and 10 is not an own trip.
        assertEquals(1, self.size());
        assertEquals(350.5, self.get(0).meter.fare, 0.001);
        assertEquals(4200, self.get(0).distance);
        assertEquals(120, self.get(0).standingTime);

        db.orders.clearSelfOrders();
        // Clearing deletes only the unregistered trip, so the three other orders stay.
        assertNull(db.orders.findOrder(-1));
        assertNotNull(db.orders.findOrder(-2));
        assertNotNull(db.orders.findOrder(-3));
        assertNotNull(db.orders.findOrder(10));
        assertEquals(0, db.orders.findUnregisteredSelfOrders().size());
    }

    @Test
    public void deletedOrderIsGoneAndTheOthersAreReadBackAfterARestart() throws Exception {
        Order kept = order(21, OrderStatuses.ARRIVED);
        kept.setReserved(true);
        db.orders.save(kept.data);
        db.orders.save(order(22, OrderStatuses.CONFIRMED).data);
        db.orders.delete(22);

        // Reopens the database as a new process would.
        forget();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());

        assertNull(db.orders.findOrder(22));
        assertNull(db.orders.loadOrderData(22));
        // The kept order's data reads back equal to what was saved, compared as JSON text.
        assertEquals(kept.data.toString(), db.orders.loadOrderData(21).toString());
    }
}
