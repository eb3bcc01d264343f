/*
 * Checks that a region read from JSON reports its id and decides point membership for a concave
 * U-shaped outline, including a point in the notch and one below the region. A region without
 * points contains nothing.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionPolygonTest {

    @Test
    public void detectsPointsInsideAConcaveRegion() throws Exception {
        // "U"-shaped region: the notch between the arms is outside
        RegionPolygon region = new RegionPolygon(new JSONObject("{\"id\":7,\"points\":"
                + "[[55.0,37.0],[55.0,38.0],[56.0,38.0],[56.0,37.7],[55.3,37.7],[55.3,37.3],[56.0,37.3],[56.0,37.0]]}"));
        assertEquals(Integer.valueOf(7), region.getId());
        // This point lies in the base band below latitude 55.3, which joins the two arms, so it is
        // inside.
        assertTrue(region.contains(55.1, 37.5));
        assertTrue(region.contains(55.8, 37.1));
        // Latitude 55.8 is above the band and longitude 37.5 lies between the arms at 37.3 and
        // 37.7, so the point is in the notch and outside.
        assertFalse(region.contains(55.8, 37.5));
        assertFalse(region.contains(54.9, 37.5));
        // With no points array the region contains no point at all.
        assertFalse(new RegionPolygon(new JSONObject("{\"id\":8}")).contains(55.1, 37.5));
    }
}
