/*
 * Checks that FreeOrderItem parses a pipe-separated free-order line, including price parts, an
 * escaped pipe and extras, and that the item survives a Parcel round trip.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;

@RunWith(RobolectricTestRunner.class)
public class FreeOrderItemTest {

    @Test
    public void parsesFordsLineAndSurvivesParcel() throws Exception {
        // The known extras given to the constructor; the extras codes in the line are resolved
        // against this list.
        GlobalExtra seat = new GlobalExtra(new JSONObject("{\"id\":1,\"name\":\"Seat\"}"));
        GlobalExtra pet = new GlobalExtra(new JSONObject("{\"id\":3,\"name\":\"Pet\"}"));
        FreeOrderItem item = new FreeOrderItem("123|5|150-10+20|Lenina 1\\u007C2|Mira 2|Call|Ivan|55.7|37.6|12:00"
                + "|Taxi|1.5|#FF0000||1x2,3x1|Org|True", true, Arrays.asList(seat, pet));
        assertEquals("150", item.amount);
        assertEquals("20", item.margin);
        assertEquals("10", item.discount);
        assertEquals("Lenina 1|2", item.source);
        assertEquals("Call Seat x2, Pet", item.comment);
        assertEquals(Arrays.asList(seat, pet), item.extras);

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        FreeOrderItem copy = FreeOrderItem.CREATOR.createFromParcel(parcel);
        // The copy keeps the parsed id, source, longitude, distance and abandoned flag.
        assertEquals(Integer.valueOf(123), copy.orderId);
        assertEquals("Lenina 1|2", copy.source);
        assertEquals(37.6f, copy.longitude, 0.0001f);
        assertEquals(1.5f, copy.distance, 0.0001f);
        assertTrue(copy.getAbandoned());
    }
}
