/*
 * Holds a route (an optional start, intermediate waypoints and an optional destination) plus the
 * current position, and mirrors changes into the page loaded in this WebView through the bridge
 * handlers setPosition, setWaypoints and focusPlace. setSrc, setDst and setWaypoints compare the
 * new value with the stored one and resend the whole route only when it differs, while addWaypoint
 * and clearWaypoints always resend. The route is also pushed once when the view first becomes
 * visible, unless focusPlace has run before.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.GeoPoint;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Виджет отображения интерактивной карты с текущим маршрутом. На ней указываются
 * текущее местоположение и точки маршрута.
 */
public class MapRouteView extends BridgeWebView implements RouteModel {
    /**
     * Created on the first updatePosition call and changed in place afterwards, so getPosition
     * hands out the object that later updates modify.
     */
    private GeoPoint position = null;
    private Place src = null;
    private Place dst = null;
    private List<Place> waypoints = new ArrayList<>();
    /**
     * Set by the first switch to VISIBLE or by focusPlace, and never cleared.
     */
    private boolean shown = false;

    @SuppressLint("SetJavaScriptEnabled")
    public MapRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // DefaultHandler answers page messages that name no registered handler; JavaScript must be
        // on for the bridge to run.
        setDefaultHandler(new DefaultHandler());
        setWebChromeClient(new WebChromeClient());
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Null matches null and differs from any place; otherwise places match when street, name, city
     * and house are all equal. Coordinates are not compared, so a place that differs only in
     * latitude or longitude leaves the stored one and the page as they are.
     */
    private boolean isSamePlace(Place p1, Place p2) {
        boolean different;
        if (p1 != null && p2 != null) {
            different = !StringUtils.areEqual(p1.getStreet(), p2.getStreet());
            different = different || !StringUtils.areEqual(p1.getName(), p2.getName());
            different = different || !StringUtils.areEqual(p1.getCity(), p2.getCity());
            different = different || !StringUtils.areEqual(p1.getHouse(), p2.getHouse());
        } else {
            different = !(p1 == null && p2 == null);
        }
        return !different;
    }

    @Override
    public void updatePosition(Double longitude, Double latitude, Double rotationAngle) {
        // GeoPoint takes longitude first: x holds longitude and y holds latitude, as the JSON below
        // maps them. After the first call the existing point is updated in place.
        if (position == null) {
            position = new GeoPoint(longitude, latitude, rotationAngle);
        } else {
            position.set(longitude, latitude, rotationAngle);
        }
        if (getPosition() != null) {
            try {
                JSONObject person = new JSONObject();
                person.put("latitude", position.y);
                person.put("longitude", position.x);
                person.put("rotationAngle", position.angle);
                // With a null callback nothing comes back from the page; a JSONException is only
                // printed and that update is not sent.
                callHandler("setPosition", person.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callHandler("setPosition", null, null);
        }
    }

    @Override
    public void sendWaypoints() {
        // Sent in the order src, waypoints, dst, with a null end left out; with nothing set the
        // page receives an empty array.
        JSONArray waypoints = new JSONArray();
        if (getSrc() != null) {
            waypoints.put(getSrc().toJson());
        }
        for (Place point : this.waypoints) {
            waypoints.put(point.toJson());
        }
        if (getDst() != null) {
            waypoints.put(getDst().toJson());
        }
        callHandler("setWaypoints", waypoints.toString(), null);
    }

    @Override
    public void addWaypoint(String latitude, String longitude) {
        Place waypoint = new Place();
        // Double.valueOf throws NumberFormatException on text that is not a number, before
        // anything is added; the new place gets coordinates only.
        waypoint.setLat(Double.valueOf(latitude));
        waypoint.setLon(Double.valueOf(longitude));
        waypoints.add(waypoint);
        sendWaypoints();
    }

    @Override
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        Log.d("skat", String.format(Locale.ENGLISH, "Call handler: %s with data %s", handlerName, data));
        super.callHandler(handlerName, data, callBack);
    }

    public void clearWaypoints() {
        waypoints.clear();
        sendWaypoints();
    }

    /**
     * Index mapping follows sendWaypoints: src is 0, the waypoint at list position i is i + 1, and
     * dst is waypoints.size() + 1. For example, with two waypoints dst is 3. Without a src every
     * index is one less.
     */
    public void focusPlace(Place place) {
        shown = true;
        try {
            JSONObject idx = new JSONObject();
            // src is checked before dst, so a place equal to both gets index 0; a place found in
            // neither end nor the list gets indexOf's -1 plus the src offset.
            if (place.equals(src)) {
                idx.put("index", 0);
            } else if (place.equals(dst)) {
                idx.put("index", waypoints.size() + (src != null ? 1 : 0));
            } else {
                idx.put("index", waypoints.indexOf(place) + (src != null ? 1 : 0));
            }
            callHandler("focusPlace", idx.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Place getDst() {
        return dst;
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    @Override
    public Place getSrc() {
        return src;
    }

    @Override
    public List<Place> getWaypoints() {
        return waypoints;
    }

    @Override
    public void reset() {
        // setSrc and setDst resend only when the current end is non-null, while clearWaypoints
        // always resends, so one reset pushes the route one to three times.
        setSrc(null);
        setDst(null);
        clearWaypoints();
    }

    @Override
    public void setDst(Place dst) {
        if (isSamePlace(this.dst, dst))
            return;
        this.dst = dst;
        sendWaypoints();
    }

    @Override
    public void setSrc(Place src) {
        if (isSamePlace(this.src, src))
            return;
        this.src = src;
        sendWaypoints();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE)
            return;
        // Later switches to VISIBLE return here, so the route is pushed automatically at most
        // once.
        if (shown) {
            return;
        }
        shown = true;
        sendWaypoints();
    }

    @Override
    public void setWaypoints(List<Place> waypoints) {
        // A null list clears and resends only when the current list is non-empty, then returns
        // either way.
        if (waypoints == null && this.waypoints != null && this.waypoints.size() > 0) {
            this.waypoints.clear();
            sendWaypoints();
        }
        if (waypoints == null) {
            return;
        }
        // проверка, совпадают ли точки
        boolean update = false;
        // Only street and house are compared, position by position. Example: current [A, B] and
        // new [C, B], where C has A's street and house but other coordinates, keeps [A, B] and
        // sends nothing; two empty lists also match.
        if (waypoints.size() == this.waypoints.size()) {
            for (int i = 0; i < waypoints.size(); i++) {
                Place mine = this.waypoints.get(i);
                Place other = waypoints.get(i);
                update = update || !StringUtils.areEqual(mine.getStreet(), other.getStreet());
                update = update || !StringUtils.areEqual(mine.getHouse(), other.getHouse());
                if (update) {
                    break;
                }
            }
        } else {
            update = true;
        }
        if (!update) {
            return;
        }
        this.waypoints.clear();
        this.waypoints.addAll(waypoints);
        sendWaypoints();
    }
}
