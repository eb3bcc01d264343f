/*
 * Checks that an order parsed from the shared ORDJSON text exposes its places, client, extras,
 * amount, markup and discount. It also checks that the order keeps its data through a rebuild from
 * its JSON text followed by a Parcel copy, and that a partial update replaces only the fields it
 * carries. The last test feeds the same order's markup and discount into a TaxometrResult. All
 * three tests start from the one constant, so changing it changes every expected number.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.TaxometrResult;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Shared input: a 10 percent markup on the pick-up point, rate 7 fixed at 300, one extra given
     * only by id with a count of 2 and one carrying its own name, a 5 percent discount and a
     * confirmation time.
     */
    private static final String ORDJSON = "{\"orderId\":42,\"status\":2,\"comment\":\"call +79001234567\","
            + "\"source\":{\"address\":\"Lenina 1\",\"lat\":55.75,\"lon\":37.61,\"markup\":10,\"markupPercent\":true},"
            + "\"destination\":{\"street\":\"Mira\",\"house\":\"5\"},\"waypoints\":[{\"address\":\"Gorkogo 3\"}],"
            + "\"client\":{\"name\":\"Ivan\",\"phone\":\"+79001234567\",\"counterparty\":true},"
            + "\"rate\":{\"id\":7,\"fixed\":true,\"price\":300,\"amountShown\":true},"
            + "\"extras\":[{\"id\":1,\"count\":2},{\"id\":5,\"name\":\"Pet\"}],"
            + "\"discount\":5,\"discountPercent\":true,\"confirmedAt\":\"2024-05-01T10:15:00+0300\"}";

    /**
     * Writes the order into a fresh Parcel and rewinds to position 0 so that CREATOR reads from
     * the start of what was written, not from the end.
     */
    private static Order parcelled(Order order) {
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Order.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void orderFromOrdjsonReadsEveryPartAndSurvivesDatabaseAndParcel() throws Exception {
        Order order = new Order(ORDJSON);
        assertEquals(Integer.valueOf(42), order.getId());
        assertTrue(order.isConfirmed());
        assertEquals("Lenina 1", order.getSource().toString());
        assertEquals("Mira, 5", order.getDestination().toString());
        assertEquals("Gorkogo 3", order.getWaypoints().get(0).toString());
        assertTrue(order.getClient().isCounterparty());
        GlobalExtra seat = new GlobalExtra(new JSONObject("{\"id\":1,\"name\":\"Child seat\"}"));
        // Extra 1 takes its name from the global list passed in and gets its count as "x2". Extra
        // 5 already carries a name, so it needs no match.
        assertEquals("Child seat x2, Pet", order.getExtrasText(Arrays.asList(seat)).toString());
        // fixed price 300 plus 10% markup on the pick-up point; 5% discount of that
        assertEquals(0, new BigDecimal("330").compareTo(order.getAmount(7)));
        // Worked: 10 percent of the fixed 300 is 30, printed with the given pattern.
        assertEquals("10% (30.00)", order.getMarkupDescription(7, "%.2f"));
        // The discount is taken from the amount passed in, 330, and 5 percent of 330 gives 16.50.
        assertEquals("5% (16.50)", order.getDiscountDescription(order.getAmount(7), "%.2f"));

        // Rebuilds the order from its serialized data, as when it is read back from storage,
        // before making the parcel copy, so both round trips are covered by one comparison.
        Order stored = new Order(order.data.toString());
        Order copy = parcelled(stored);
        assertEquals(order.data.toString(), copy.data.toString());
        assertEquals(order.getConfirmedAt(), copy.getConfirmedAt());
    }

    @Test
    public void exchangeDetailsUpdateTheStoredOrder() throws Exception {
        Order order = new Order(ORDJSON);
        // The update carries only the status and the source; the client it omits must keep its
        // earlier name.
        order.update(new JSONObject("{\"orderId\":42,\"status\":11,\"source\":{\"address\":\"Mira 7\"}}"));
        assertEquals(Integer.valueOf(11), order.getStatus());
        assertEquals("Mira 7", order.getSource().toString());
        assertEquals("Ivan", order.getClient().getName());
    }

    @Test
    public void taxometrResultAddsTheOrderMarkupAndTakesTheDiscount() throws Exception {
        // Worked: the metered 200 gets 10 percent markup, which is 20. Then 5 percent of 220 is
        // 11, so the total is 200 + 20 - 11 = 209. The order's fixed price of 300 plays no part
        // here.
        TaxometrResult result = new TaxometrResult(null, new BigDecimal("200.00"), new Order(ORDJSON));
        assertEquals(0, new BigDecimal("20").compareTo(result.markup));
        assertEquals(0, new BigDecimal("11").compareTo(result.discount));
        assertEquals(0, new BigDecimal("209").compareTo(result.getTotal()));
        // The cast selects the Order overload. With no order there is no markup or discount, so
        // the total stays the metered amount.
        TaxometrResult plain = new TaxometrResult(null, new BigDecimal("200.00"), (Order) null);
        assertEquals(0, new BigDecimal("200").compareTo(plain.getTotal()));
    }
}
