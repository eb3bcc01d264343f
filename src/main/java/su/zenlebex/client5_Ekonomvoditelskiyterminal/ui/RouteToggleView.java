/*
 * Stacks a scrollable text route view, a map route view that is left out in the layout editor, and
 * a toggle button as the last child, and shows one content child at a time. Setters, addWaypoint,
 * updatePosition and reset are forwarded to each content child, which findRouteView resolves
 * through wrappers such as the ScrollView, while getters answer from the first child that resolves
 * to a RouteModel. activeIndex picks the visible child: the button and taps on text places cycle
 * it, and updateActiveIndex sets it when the route changes.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.icons.IconButton;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.GeoPoint;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Виджет для одновременного отображения маршрута в виде текстового описания и на карте
 * с переключением по требованию пользователя.
 */
public class RouteToggleView extends FrameLayout implements RouteModel {
    /**
     * Kept for buildChildren, which the constructor calls only after both are set; the ScrollView,
     * text view and map view all get this view's own XML attributes.
     */
    private Context context;
    private AttributeSet attributes;

    /**
     * Index, among the content children, of the one shown: 0 is the ScrollView holding the text, 1
     * is the map.
     */
    private int activeIndex = 0;
    private String chosenRoute = null;

    public RouteToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attributes = attrs;
        buildChildren();
    }

    /**
     * Depth-first: returns the first descendant that is a RouteModel, searching inside even a
     * RouteModel that is itself a ViewGroup; with none found it returns the view itself, which
     * need not be a RouteModel, so callers check the type again.
     */
    private View findRouteView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findRouteView(vg.getChildAt(i));
                if (r != null && r instanceof RouteModel) {
                    return r;
                }
            }
        }
        return view;
    }

    @Override
    public void updatePosition(Double longitude, Double latitude, Double rotationAngle) {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).updatePosition(longitude, latitude, rotationAngle);
            }
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public void sendWaypoints() {
        // Looks only at direct children, without findRouteView, so a RouteModel wrapped in the
        // ScrollView is not reached, while a direct child such as the map view is.
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = getChildAt(i);
            if (route instanceof RouteModel) {
                ((RouteModel) route).sendWaypoints();
            }
        }
    }

    @Override
    public void addWaypoint(String latitude, String longitude) {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).addWaypoint(latitude, longitude);
            }
        }
        // Each added point changes the route key, so the text or map choice is made again.
        updateActiveIndex();
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // super is not called, so neither this view nor its children restore saved state; direct
        // RouteModel children resend their route instead.
        sendWaypoints();
    }

    protected void buildChildren() {
        ScrollView scrollView = new ScrollView(context, attributes);
        scrollView.setSaveEnabled(false); // отключаем автосохранение состояния
        final TextRouteView textView = new TextRouteView(context, attributes);
        Button button = createToggleButton(context);
        scrollView.addView(textView);
        // Child order is fixed, with the ScrollView at 0, the map at 1 and the button last, and
        // activeIndex and getActualChildCount rely on it.
        addView(scrollView);

        if (!isInEditMode()) {
            final MapRouteView mapView = createMapView(context, attributes);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // если мы нашли точку, переключаемся в режим карты и ищем ее
                    Place nearest = textView.findNearestPlace(textView.touchPoint);
                    if (nearest == null) {
                        return;
                    }
                    // toggle runs first: if the map was never shown, becoming VISIBLE pushes its
                    // route, and only then does focusPlace, which marks the map as shown, send an
                    // index into that route.
                    toggle();
                    mapView.focusPlace(nearest);
                }
            });
            addView(mapView);
        }
        addView(button);

        updateVisibility();
        // In the layout editor only the text exists, so getActualChildCount is 1; if the sample
        // route is valid, updateActiveIndex leaves activeIndex at 1 and hides the text, and the
        // toggle below wraps it back to 0.
        if (isInEditMode()) {

            Place place = new Place(52.395550D, 55.748767D);
            place.setName("Музей экологии и охраны природы");
            place.setStreet("Шамиля Усманова");
            place.setHouse("31/13");
            setSrc(place);
            Place p2 = new Place(52.429633D, 55.740521D);
            p2.setName("Электротехника в быту");
            p2.setStreet("Холмогорова");
            p2.setHouse("70");

            setDst(p2);
            List<Place> waypoints = new ArrayList<>();
            Place waypoint = new Place(53.213089D, 56.872344D);
            waypoint.setStreet("Майская");
            waypoint.setHouse("15");
            waypoints.add(waypoint);
            waypoint = new Place(52.416501D, 55.731484D);
            waypoint.setName("Велик");
            waypoint.setStreet("Орджоникидзе");
            waypoint.setHouse("22");
            waypoints.add(waypoint);
            waypoint = new Place(53.200055D, 56.851623D);
            waypoint.setStreet("Оружейника Драгунова");
            waypoint.setHouse("68");
            waypoints.add(waypoint);
            setWaypoints(waypoints);
            toggle();
        }
    }

    /**
     * Возвращает WebView. Обычно здесь только конфигурируются параметры виджета.
     *
     * @return конфигурированный WebView.
     */
    public MapRouteView createMapView(Context context, AttributeSet attributes){
        MapRouteView result = new MapRouteView(context, attributes);
        // Loads the page bundled in the app assets, which receives the bridge handler calls.
        result.loadUrl("file:///android_asset/routeMap.html");
        return result;
    }

    /**
     * Возвращает кнопку переключения.
     *
     * @return кнопку на FrameLayout'е
     */
    public Button createToggleButton(Context context) {
        // Uses the stored context rather than the parameter, the same object when called from
        // buildChildren. Alpha 128 of 255 makes the background about half transparent; the button
        // sits in the top end corner, 80 pixels wide.
        Button button = new IconButton(this.context);
        button.getBackground().setAlpha(128);
        button.setPadding(5, 0, 5, 0);
        button.setLayoutParams(new FrameLayout.LayoutParams(80, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        button.setText(R.string.icon_fa_exchange);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        return button;
    }

    public int getActualChildCount() {
        // Leaves out the last child, the toggle button: three children give 2, two give 1, none
        // gives 0.
        return getChildCount() > 0 ? getChildCount() - 1 : 0;
    }

    @Override
    public Place getDst() {
        // Answers from the first content child that resolves to a RouteModel, so later children
        // are not consulted, and returns null when none does; the other getters follow the same
        // rule.
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                return ((RouteModel) route).getDst();
            }
        }
        return null;
    }

    @Override
    public GeoPoint getPosition() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                return ((RouteModel) route).getPosition();
            }
        }
        return null;
    }

    @Override
    public Place getSrc() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                return ((RouteModel) route).getSrc();
            }
        }
        return null;
    }

    @Override
    public List<Place> getWaypoints() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                return ((RouteModel) route).getWaypoints();
            }
        }
        return null;
    }

    /**
     * A null start, destination or waypoint list passes, and each place present needs a non-empty
     * street and house. So a route with nothing set counts as valid, and updateActiveIndex then
     * picks the map.
     */
    public boolean isRouteValid() {
        Place p = getSrc();
        if (p != null &&
                (!StringUtils.isNotEmpty(p.getStreet()) || !StringUtils.isNotEmpty(p.getHouse())))
            return false;
        p = getDst();
        if (p != null &&
                (!StringUtils.isNotEmpty(p.getStreet()) || !StringUtils.isNotEmpty(p.getHouse())))
            return false;
        List<Place> waypoints = getWaypoints();
        if (waypoints != null) {
            for (Place place : waypoints) {
                if (!StringUtils.isNotEmpty(place.getStreet()) || !StringUtils.isNotEmpty(place.getHouse()))
                    return false;
            }
        }

        return true;
    }

    public void updateVisibility() {
        // Only content children change; the button keeps its visibility. An activeIndex beyond
        // them hides every content child.
        for (int i = 0; i < getActualChildCount(); i++) {
            View v = getChildAt(i);
            if (i == activeIndex) {
                v.setVisibility(VISIBLE);
            } else {
                v.setVisibility(GONE);
            }
        }
    }

    public void toggle() {
        activeIndex++;
        // With two content children this alternates 0, 1, 0; with one it stays at 0.
        if (activeIndex >= getActualChildCount()) {
            activeIndex = 0;
        }
        updateVisibility();
    }

    public void updateActiveIndex() {
        // A valid route selects the map at index 1, otherwise the text at 0, and is shown at once.
        // The choice is made once per route: the same route set again (the taximeter sets it
        // every second) keeps what the user toggled to.
        String route = String.valueOf(getSrc()) + getWaypoints() + getDst();
        if (route.equals(chosenRoute)) return;
        chosenRoute = route;
        activeIndex = isRouteValid() ? 1 : 0;
        updateVisibility();
    }

    @Override
    public void reset() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).reset();
            }
        }
        // Clearing chosenRoute makes the next setter choose afresh even for a route equal to the
        // last one; until then the text is shown.
        activeIndex = 0;
        chosenRoute = null;
        updateVisibility();
    }

    @Override
    public void setDst(Place dst) {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).setDst(dst);
            }
        }
        // Runs after forwarding, so it reads the new values back through the getters.
        updateActiveIndex();
    }

    @Override
    public void setSrc(Place src) {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).setSrc(src);
            }
        }
        updateActiveIndex();
    }

    @Override
    public void setWaypoints(List<Place> waypoints) {
        for (int i = 0; i < getActualChildCount(); i++) {
            View route = findRouteView(getChildAt(i));
            if (route != null && route instanceof RouteModel) {
                ((RouteModel) route).setWaypoints(waypoints);
            }
        }
        updateActiveIndex();
    }
}
