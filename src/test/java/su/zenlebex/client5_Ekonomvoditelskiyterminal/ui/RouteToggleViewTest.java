package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;

@RunWith(RobolectricTestRunner.class)
public class RouteToggleViewTest {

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
        assertEquals("file:///android_asset/routeMap.html", page.getLastLoadedUrl());
        context.getAssets().open("routeMap.html").close();

        // адрес без дома на карте не показать: маршрут виден текстом
        view.setSrc(place(53.21, 56.87, "Майская", null));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        view.toggle();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());

        // полный маршрут сразу показывается картой, страница получает его в setWaypoints
        view.setSrc(place(52.39, 55.74, "Шамиля Усманова", "31"));
        view.setDst(place(52.42, 55.73, "Холмогорова", "70"));
        assertEquals(View.VISIBLE, map.getVisibility());
        page.getWebViewClient().onPageFinished(map, "file:///android_asset/routeMap.html");
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("setWaypoints") && js.contains("Холмогорова") && js.contains("55.73"));
        assertEquals("Шамиля Усманова, 31",
                ((TextRouteView) ((ViewGroup) text).getChildAt(0)).getSrc().toString());

        // переключение на текст держится, пока тот же маршрут приходит снова
        view.toggle();
        view.setSrc(place(52.39, 55.74, "Шамиля Усманова", "31"));
        view.setDst(place(52.42, 55.73, "Холмогорова", "70"));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
    }
}
