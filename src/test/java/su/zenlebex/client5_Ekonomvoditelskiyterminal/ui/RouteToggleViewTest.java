/*
 * Checks a view whose child 0 is the text route and child 1 is a map WebView. It checks which
 * child shows for a given route, that toggle switches them, and that the page receives the route
 * by script after loading. It also checks that coordinate-only waypoints reach both route models,
 * and how the text route draws marker circles and the current position and measures itself.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.Point;

@RunWith(RobolectricTestRunner.class)
public class RouteToggleViewTest {

    /**
     * Argument order is longitude first, then latitude.
     */
    private static Place place(double lon, double lat, String street, String house) {
        Place place = new Place(lon, lat);
        place.setStreet(street);
        place.setHouse(house);
        return place;
    }

    @Test
    public void routeShowsAsTextAndAsMapPageAndToggles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RouteToggleView view = new RouteToggleView(context, null);
        View text = view.getChildAt(0);
        MapRouteView map = (MapRouteView) view.getChildAt(1);
        ShadowWebView page = shadowOf(map);
        // The map loads its bundled page when constructed; opening the asset on the next line
        // fails the test if the page is not packaged.
        assertEquals("file:///android_asset/routeMap.html", page.getLastLoadedUrl());
        context.getAssets().open("routeMap.html").close();

        // адрес без дома на карте не показать: маршрут виден текстом
        view.setSrc(place(53.21, 56.87, "Майская", null));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        // Toggle swaps the two visibilities.
        view.toggle();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());

        // полный маршрут сразу показывается картой, страница получает его в setWaypoints
        view.setSrc(place(52.39, 55.74, "Шамиля Усманова", "31"));
        view.setDst(place(52.42, 55.73, "Холмогорова", "70"));
        assertEquals(View.VISIBLE, map.getVisibility());
        // Finishing the page load lets the view push the route; the last script run must call
        // setWaypoints with the destination's street and latitude.
        page.getWebViewClient().onPageFinished(map, "file:///android_asset/routeMap.html");
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("setWaypoints") && js.contains("Холмогорова") && js.contains("55.73"));
        assertEquals("Шамиля Усманова, 31",
                ((TextRouteView) ((ViewGroup) text).getChildAt(0)).getSrc().toString());

        // переключение на текст держится, пока тот же маршрут приходит снова
        view.toggle();
        view.setSrc(place(52.39, 55.74, "Шамиля Усманова", "31"));
        view.setDst(place(52.42, 55.73, "Холмогорова", "70"));
        // The same route arriving again does not reset the user's choice of text.
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void waypointByCoordinatesIsAPlaceAndMapFocusFollowsThePagesArray() {
        RouteToggleView view = new RouteToggleView(RuntimeEnvironment.getApplication(), null);
        MapRouteView map = (MapRouteView) view.getChildAt(1);
        TextRouteView text = (TextRouteView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        // Here the order is latitude first, then longitude, both as strings.
        view.addWaypoint("56.85", "53.2");
        // Both the map and the text model must hold the same parsed waypoint.
        for (RouteModel route : new RouteModel[]{map, text}) {
            Place waypoint = route.getWaypoints().get(0);
            assertEquals(56.85, waypoint.getLatitude(), 0);
            assertEquals(53.2, waypoint.getLongitude(), 0);
        }

        // без точки "откуда" странице уходят [промежуточная, куда]: "куда" у нее под номером 1
        Place dst = place(52.42, 55.73, "Холмогорова", "70");
        view.setDst(dst);
        map.focusPlace(dst);
        // The page call is observed through the "skat" log tag, in its last entry.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("skat");
        assertEquals("Call handler: focusPlace with data {\"index\":1}", log.get(log.size() - 1).msg);
    }

    /** Рисует маршрут и возвращает центры кругов по порядку: отметки точек, затем положение. */
    private static List<float[]> circles(TextRouteView text) {
        final List<float[]> circles = new ArrayList<>();
        // The canvas override records circle centres instead of drawing them, on a 400 by 400
        // bitmap.
        text.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy});
            }
        });
        return circles;
    }

    @Test
    public void textRouteDrawsThePositionBetweenItsMarkersAndKeepsWithinItsMeasure() {
        TextRouteView text = new TextRouteView(RuntimeEnvironment.getApplication(), null);
        // "откуда" только с координатами тоже держит отметку 0: положение у промежуточной точки;
        // промежуточная только с координатами отметки не имеет, нажатие на следующую дает ее
        text.setSrc(new Place(53.2, 56.80));
        List<Place> waypoints = new ArrayList<>();
        waypoints.add(new Place(53.2, 56.82));
        waypoints.add(place(53.2, 56.85, "Майская", "15"));
        text.setWaypoints(waypoints);
        text.setDst(place(53.2, 56.90, "Холмогорова", "70"));
        text.updatePosition(53.2, 56.85, null);
        List<float[]> circles = circles(text);
        // Circles here are: source marker 0, the addressed waypoint's marker, the destination
        // marker, then the position. The position shares its y with the marker of the waypoint it
        // sits at.
        assertEquals(circles.get(1)[1], circles.get(3)[1], 0);
        // Tapping at that marker's centre finds the addressed waypoint, not the coordinate-only
        // one before it.
        assertEquals(waypoints.get(1), text.findNearestPlace(new Point((int) circles.get(1)[0], (int) circles.get(1)[1])));

        // ближе всех "куда", следом "откуда" четырьмя остановками раньше: положение рисуется
        // между "куда" и ее соседом по маршруту
        text.setSrc(place(53.2, 56.905, "Майская", "1"));
        waypoints.clear();
        waypoints.add(place(53.2, 56.70, "Майская", "2"));
        waypoints.add(place(53.2, 56.75, "Майская", "3"));
        waypoints.add(place(53.2, 56.80, "Майская", "4"));
        text.setWaypoints(waypoints);
        text.updatePosition(53.2, 56.89, null);
        circles = circles(text);
        // Circles 0 to 4 are the source, the three waypoints and the destination, and circle 5 is
        // the position. Its y falls between the last waypoint's marker and the destination's
        // marker.
        assertTrue(circles.get(5)[1] > circles.get(3)[1] && circles.get(5)[1] < circles.get(4)[1]);

        // wrap_content: не больше предложенного и не больше своего текста
        int atMost = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        // The width stays below the 2000 offered, and the height is capped at the 10 offered.
        text.measure(atMost, View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.AT_MOST));
        assertTrue(text.getMeasuredWidth() < 2000);
        assertEquals(10, text.getMeasuredHeight());
    }
}
