/*
 * Feeds a list view with free orders, keeps them sorted, and adds distances that it fetches from
 * the bound service. setOrders and setService both call reload. reload bumps a generation counter,
 * clears all distance state, seeds the distances map and a request queue, sorts, redraws and then
 * calls requestDistances. requestDistances keeps up to four service requests in flight. Each
 * answer arrives on the main thread, stores its distance, sorts again, redraws and pulls the next
 * queued order. getView reuses row views through a tagged ViewHolder and runs bindOrder,
 * applyColors and applyTextSizes in that order.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.FreeOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ParcelableJsonObject;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatServiceBinder2;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.widgets.icons.Icon;

import n6.AmountFormatter;
import y7.ColorUtils;
import y7.FormatterProvider;
import y7.StringUtils;
import y7.ThemeUtils;

public class FreeOrdersAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the orders. setOrders refills it and sortOrders reorders it in
     * place, so positions given to getItem follow the current sort.
     */
    private ArrayList orders;
    private SkatServiceBinder2 service;
    private Location currentLocation;

    /**
     * Both flags are read once in the constructor. Each is on unless its preference is stored as
     * something other than "1".
     */
    private boolean sortByDistance = false;
    private boolean showDistance = false;
    Context context;
    /**
     * Maps the value of an extra's o() to an icon name string. loadIcons fills it and leaves it
     * empty if the asset cannot be read or parsed.
     */
    private Map icons;
    private FormatterProvider formatter;
    private FreeOrderComparator comparator;
    /**
     * Holds the result of the service check made in reload. bindOrder and sortOrders use it to
     * choose between service distances and the order's own values.
     */
    private boolean distanceRequestEnabled;
    private final float baseFontSize;
    private final float increasedFontSize;
    private final float largeFontSize;
    /**
     * These are the theme's large and increased sizes divided by its base size, so the chosen list
     * font size scales every row text in proportion.
     */
    private final float largeRatio;
    private final float increasedRatio;
    /**
     * Distance receivers are bound to this main-looper handler, so their results arrive on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Per-order distance state. No key means no lookup was started. A null value means a lookup is
     * pending and shows a spinner. A negative value means unavailable. Any other value is shown
     * divided by 1000 as kilometres.
     */
    private final java.util.Map distances = new HashMap<>();
    /**
     * Orders still waiting for a distance request, taken in list order as request slots free up.
     */
    private final ArrayDeque queue = new ArrayDeque<>();

    /**
     * Requests sent but not yet answered; requestDistances keeps this below four.
     */
    private int pendingRequests;
    /**
     * Incremented on every reload. Each receiver keeps the value current when it was created and
     * drops its answer once that value no longer matches, so results for an old list never reach
     * the new state.
     */
    private int generation;

    private float fontSize;

    public FreeOrdersAdapter(Context context) {
        this.context = context;
        this.orders = new ArrayList<>();
        this.comparator = new FreeOrderComparator();
        this.formatter = AmountFormatter.getFormatter(context);

        SharedPreferences prefs = App.getPreferences();
        // A missing preference reads as "1", so showing and sorting by distance are both on by
        // default.
        this.showDistance = Objects.equals(prefs.getString("new_fo_showdist", "1"), "1");
        this.sortByDistance = Objects.equals(prefs.getString("new_fo_distsort", "1"), "1");

        loadIcons();
        // These three must be set before readFontSize runs at the end of the constructor, because
        // it returns baseFontSize for "normal" and for unknown choices.
        baseFontSize = ThemeUtils.getFloatAttr(context, R.attr.baseFontSize, true);
        increasedFontSize = ThemeUtils.getFloatAttr(context, R.attr.increasedFontSize, true);
        largeFontSize = ThemeUtils.getFloatAttr(context, R.attr.largeFontSize, true);
        // Example: with a base of 16 and a large size of 20, largeRatio is 1.25, so a "small" list
        // size of 14 gives source text of 17.5.
        largeRatio = largeFontSize /baseFontSize;
        increasedRatio = increasedFontSize / baseFontSize;
        fontSize = readFontSize();
    }

    private void reload() {
        // Old receivers are invalidated and all distance state is dropped before it is rebuilt for
        // the current orders and service.
        generation++;
        pendingRequests = 0;
        queue.clear();
        distances.clear();
        currentLocation = null;

        distanceRequestEnabled = false;

        try {
            // With no service it stays false and no distances are requested.
            distanceRequestEnabled = service != null && service.isDistanceRequestEnabled();
            // Lookups are made only when distances are shown or used for sorting. Otherwise
            // distances stays empty and bindOrder falls back to the order's own values.
            if (distanceRequestEnabled && (showDistance || sortByDistance)) {
                currentLocation = service.getLocation();
                for (FreeOrder order : (ArrayList<FreeOrder>) orders) {
                    // An order is queued only when a current location is known and at least one of
                    // s() and t() is nonzero. Otherwise it gets -1.0 at once; for example, both
                    // zero shows as unavailable and sends no request.
                    if (currentLocation != null && (order.s() != 0 || order.t() != 0)) {
                        distances.put(order, null);
                        queue.add(order);
                    } else {
                        distances.put(order, -1.0);
                    }
                }
            }
        } catch (RemoteException e) {
            // If the service call fails, every order is marked unavailable so that no spinner
            // stays on screen.
            for (FreeOrder order : (ArrayList<FreeOrder>) orders)
                distances.put(order, -1.0);
        }

        // Sorting before notifyDataSetChanged keeps positions consistent for the redraw.
        // requestDistances then starts filling the pending entries.
        sortOrders();
        notifyDataSetChanged();
        requestDistances();
    }

    private void requestDistances()
    {
        // Captured here so receivers created in this pass can tell whether a later reload happened
        // before they answered.
        final int gen = generation;

        // Не больше четырёх одновременных запросов расстояния
        while (service != null && pendingRequests < 4 && !queue.isEmpty()) {
            FreeOrder order = (FreeOrder) queue.remove();

            // The destination takes the order's s() and t() as latitude and longitude.
            Location dst = new Location("");
            dst.setLatitude(order.s());
            dst.setLongitude(order.t());
            // The slot is counted before the call so the loop limit holds while requests are
            // outstanding; the catch below gives it back.
            pendingRequests++;

            try {
                service.requestDistance(currentLocation, dst, new ResultReceiver(mainHandler) {
                    @Override
                    protected void onReceiveResult(int code, Bundle bundle) {
                        // A stale answer from before a reload is dropped. Its slot was already
                        // reset to zero there, so it is not decremented again.
                        if (gen != generation) return;
                        // A repeated answer for an order that already has a value is ignored and
                        // does not free a slot.
                        if (distances.get(order) != null) return;

                        pendingRequests--;
                        // Code 0 with a bundle stores the bundle's "d" value. Any other outcome
                        // stores -1.0, which shows as unavailable and sorts last.
                        distances.put(order,
                                (code == 0 && bundle != null) ? bundle.getDouble("d") : -1.0);

                        sortOrders();
                        notifyDataSetChanged();
                        // Each answer frees one slot, so this call sends the next queued requests
                        // while staying within four.
                        requestDistances();
                    }
                });
            } catch (RemoteException e) {
                // A failed send frees its slot and marks the order unavailable; the loop then goes
                // on to the next queued order.
                pendingRequests--;
                distances.put(order, -1.0);
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Pending (null), unavailable (negative) and missing entries all become Double.MAX_VALUE so
     * they sort after every known distance. For example, 500, pending and 1200 sort as 500, 1200,
     * pending.
     */
    private double distanceOf(FreeOrder order) {
        Double d = (Double) distances.get(order);
        if (d == null || d < 0) {
            return Double.MAX_VALUE;
        }
        return d;
    }

    private void sortOrders() {
        // With distance sorting off, the list keeps the order in which it was received.
        if (!sortByDistance) {
            return;
        }
        // Collections.sort is stable, so orders with equal distances, including all pending or
        // unavailable ones, keep their relative order. Without service distances,
        // FreeOrderComparator's order is used instead.
        if (distanceRequestEnabled) {
            Collections.sort(orders, (a, b) ->
                    Double.compare(distanceOf((FreeOrder) a), distanceOf((FreeOrder) b)));
        } else {
            Collections.sort(orders, comparator);
        }
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the id, so ids change whenever sortOrders reorders the list.
        return i;
    }

    @Override
    public View getView(int i, View child, ViewGroup group) {
        FreeOrder order = (FreeOrder) getItem(i);
        return createItemView(order, child, group);
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView src;
        TextView dst;
        Icon counterPartyIcon;
        Icon abandonedIcon;
        TextView name;
        TextView service;
        ViewGroup extras;
        TextView amount;
        TextView approximateAmount;
        TextView distance;
        View distanceProgress;
        TextView regtime;
        TextView comment;
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.src = (TextView) v.findViewById(R.id.freeOrderItemSrc);
        holder.dst = (TextView) v.findViewById(R.id.freeOrderItemDst);
        holder.counterPartyIcon = (Icon) v.findViewById(R.id.freeOrderItemCounterPartyIcon);
        holder.abandonedIcon = (Icon) v.findViewById(R.id.freeOrderItemAbandonedIcon);
        holder.name = (TextView) v.findViewById(R.id.freeOrderItemName);
        holder.service = (TextView) v.findViewById(R.id.freeOrderItemService);
        holder.extras = (ViewGroup) v.findViewById(R.id.freeOrderItemExtras);
        holder.amount = (TextView) v.findViewById(R.id.freeOrderItemAmount);
        holder.approximateAmount = (TextView) v.findViewById(R.id.freeOrderItemApproximateAmount);
        holder.distance =  (TextView) v.findViewById(R.id.freeOrderItemDistance);
        holder.distanceProgress = v.findViewById(R.id.freeOrderItemDistanceProgress);
        holder.regtime = (TextView) v.findViewById(R.id.freeOrderItemRegtime);
        holder.comment = (TextView) v.findViewById(R.id.freeOrderItemComment);

        return holder;
    }


    /**
     * A non-null q() replaces the theme's text colours for every text in the row, and a non-null
     * l() replaces the row background. Both are set again on every bind because rows are recycled.
     */
    public void applyColors(ViewHolder holder, View v, FreeOrder order){
        int normalTextColor = ThemeUtils.getColorAttr(context, R.attr.baseFontColor);
        int noteTextColor = ThemeUtils.getColorAttr(context, R.attr.noteFontColor);
        int textColor = order.q() == null ? normalTextColor : order.q();
        int commentColor = order.q() == null ? noteTextColor : order.q();
        int backgroundColor = ThemeUtils.getColorAttr(context, R.attr.defaultButtonBackground);

        v.setBackgroundColor(order.l() != null ? order.l() : backgroundColor);

        String theme = App.getPreferences().getString("theme", "dark");
        // Any stored theme other than "dark" lightens the first line's colour by 0.2; the dark
        // theme darkens it by the same amount.
        if(theme != null && !theme.equals("dark"))
            holder.src.setTextColor(ColorUtils.lighten(textColor, 0.2));
        else
            holder.src.setTextColor(ColorUtils.darken(textColor, 0.2));
        holder.dst.setTextColor(textColor);
        holder.name.setTextColor(textColor);
        holder.service.setTextColor(textColor);
        holder.regtime.setTextColor(textColor);
        holder.distance.setTextColor(textColor);

        // Without an override, the icon takes a colour state list so its colour follows its view
        // state.
        if(order.q() != null)
            holder.counterPartyIcon.setTextColor(textColor);
        else
            holder.counterPartyIcon.setTextColor(ContextCompat.getColorStateList(context, R.drawable.icon_states));

        holder.comment.setTextColor(commentColor);
        holder.amount.setTextColor(commentColor);
        holder.approximateAmount.setTextColor(commentColor);
    }

    /**
     * Every field gets its visibility set explicitly, because a recycled row may still carry the
     * previous order's state.
     */
    public void bindOrder(ViewHolder holder, FreeOrder order) {
        // An empty z() shows a fixed string in its place.
        holder.src.setText(!StringUtils.isNullOrEmpty(order.z()) ?
                order.z() : context.getResources().getString(R.string.point_has_coordinates_only));
        holder.dst.setText(order.p());
        holder.dst.setVisibility(StringUtils.isNullOrEmpty(order.p()) ? View.GONE : View.VISIBLE);
        holder.name.setText(order.v());
        // The name stays visible when only n() is set, because the block near the end fills the
        // name from n().
        holder.name.setVisibility(
                StringUtils.isNullOrEmpty(order.v()) && StringUtils.isNullOrEmpty(order.n()) ?
                        View.GONE : View.VISIBLE);

        holder.service.setText(order.y());
        holder.service.setVisibility(StringUtils.isNullOrEmpty(order.y()) ? View.GONE : View.VISIBLE);

        // The spinner is reset first, so only the first branch below can turn it on.
        holder.distanceProgress.setVisibility(View.GONE);

        // Есть местоположение — показываем рассчитанное расстояние, иначе расстояние из заказа
        if(distanceRequestEnabled && showDistance) {
            Double dist = (Double) distances.get(order);
            // The spinner shows only while a lookup is pending, meaning the key is present with a
            // null value. Orders with no key show the unavailable text instead.
            boolean isLoading = distances.containsKey(order) && (dist == null);
            holder.distanceProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            holder.distance.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            // Example: a stored 2500 is passed as 2.5 to the kilometre format string.
            holder.distance.setText(dist == null || dist < 0 ?
                    context.getString(R.string.order_distance_unavailable) :
                    context.getString(R.string.order_distance_km, dist / 1000.0));
        } else if(order.o() != 0 && showDistance) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(String.format(java.util.Locale.US, "%.2fkm", (float)order.o() / 1000f));
        }
        else {
            holder.distance.setVisibility(View.GONE);
        }

        holder.regtime.setText(order.x());
        holder.regtime.setVisibility(StringUtils.isNullOrEmpty(order.x()) ? View.GONE : View.VISIBLE);
        holder.comment.setText(order.m().trim());
        // Visibility is decided on the trimmed text, so a comment of only whitespace is hidden.
        holder.comment.setVisibility(StringUtils.isEmpty(holder.comment.getText()) ? View.GONE : View.VISIBLE);

        String amount = null;

        // A non-null A() is formatted as an amount; otherwise the ready string k() is used. An
        // empty result hides the field.
        if (order.A() != null)
            amount = String.format("%s", AmountFormatter.formatAmount(context, order.A(), true));
        else
            amount = order.k();

        if (StringUtils.isNullOrEmpty(amount))
            holder.amount.setVisibility(View.GONE);
        else {
            holder.amount.setText(amount);
            holder.amount.setVisibility(View.VISIBLE);
        }

        String approximateAmount = order.C;
        if (StringUtils.isNullOrEmpty(approximateAmount))
            holder.approximateAmount.setVisibility(View.GONE);
        else {
            // The approximate amount is shown with a leading "~".
            holder.approximateAmount.setText(
                    String.format("~%s", AmountFormatter.formatApproximate(context, approximateAmount, true)));
            holder.approximateAmount.setVisibility(View.VISIBLE);
        }

        // Extra icons are added rather than replaced, so a reused row must be cleared first.
        holder.extras.removeAllViews();
        if (!order.z.isEmpty()) {

            for (GlobalExtra extra : (ArrayList<GlobalExtra>) order.z) {
                // An extra is shown only when o() is set and maps to a non-empty icon name. Its
                // n() must be a colour string that Color.parseColor accepts, because parseColor
                // throws on anything else.
                if (extra.o() == null)
                   continue;
                String iconName = (String)icons.get(extra.o());
                if (StringUtils.isNullOrEmpty(iconName))
                    continue;

                Icon icon = new Icon(context);
                icon.setText(iconName);
                icon.setTextColor(Color.parseColor(extra.n()));
                icon.setPadding(0, 0, icon.s(7), 0);
                icon.setTextSize(ThemeUtils.getFloatAttr(context, R.attr.increasedFontSize, true));
                holder.extras.addView(icon);
            }
        }

        // When n() is set, it replaces the name text set above, either alone or followed by q in
        // brackets, and the counterparty icon is shown.
        if(!StringUtils.isNullOrEmpty(order.n())) {
            holder.counterPartyIcon.setVisibility(View.VISIBLE);
            if(StringUtils.isNullOrEmpty(order.v())) {
                holder.name.setText(order.n());
            }
            else {
                holder.name.setText(String.format("%s (%s)", order.n(), order.q));
            }
        }
        else {
            holder.counterPartyIcon.setVisibility(View.GONE);
        }

        holder.abandonedIcon.setVisibility(order.B() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the stored choice to a size in the scaled pixels that setTextSize takes. "normal", a
     * missing value or an unknown value gives the theme's base size; the other four choices give
     * fixed sizes.
     */
    public float readFontSize() {
        String fontSizeIndex = App.getPreferences().getString("foTextSize", "normal");

        if (fontSizeIndex == null)
            return baseFontSize;

        switch (fontSizeIndex) {
            case "normal":
                return baseFontSize;
            case "large":
                return 26f;
            case "small":
                return 14;
            case "micro":
                return 10;
            case "big":
                return 20f;
        }

        return baseFontSize;
    }

    public View createItemView(FreeOrder order, View child, ViewGroup group) {
        View result = child;
        ViewHolder holder = null;

        // A null child means a new row is inflated and its holder stored as the tag; a recycled
        // row reuses its tag. A row whose tag is null is returned unbound.
        if (child == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.item_free_order, group, false);
            holder = createViewHolder(result);
            result.setTag(holder);
        }
        else {
            holder = (ViewHolder) result.getTag();
        }

        if(holder != null) {
            bindOrder(holder, order);
            applyColors(holder, result, order);
            applyTextSizes(holder);
        }

        return result;
    }

    /**
     * Orders by Math.round of each order's t field, in ascending order.
     */
    public static class FreeOrderComparator implements Comparator {

        public int comparePriority(FreeOrder a, FreeOrder b) {
            int p1 = Math.round(a.t);
            int p2 = Math.round(b.t);

            // Заказы без значения уходят в конец
            if (p1 == 0)
                p1 = 999999999;
            if (p2 == 0)
                p2 = 999999999;

            // Example: t values of 2.4 and 0.3 round to 2 and 0. The 0 becomes 999999999, so the
            // first order sorts ahead.
            return p1 - p2;
        }

        @Override
        public int compare(Object a, Object b) {
            return comparePriority((FreeOrder)a, (FreeOrder)b);
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and parses it as UTF-8 JSON. A read
     * that returns -1, an IO error or a JSON error leaves the map empty, and then bindOrder shows
     * no extras.
     */
    public void loadIcons() {
        icons = new HashMap<>();
        try {
            InputStream stream = context.getAssets().open("fonts/fontawesome.json");

            int size = stream.available();
            byte[] buffer = new byte[size];
            int len = stream.read(buffer);
            stream.close();

            if (len > -1) {
                JSONObject json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                icons = ParcelableJsonObject.g(json);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the list into the adapter's own list, so later sorting does not reorder the caller's
     * list; null gives an empty list. reload then restarts all distance work.
     */
    public void setOrders(List orders) {
        this.orders.clear();
        if (orders != null)
            this.orders.addAll(orders);
        reload();
    }

    /**
     * Passing null, as happens on disconnect, makes reload skip distance lookups and fall back to
     * the order's own values.
     */
    public void setService(SkatServiceBinder2 service) {
        this.service = service;
        reload();
    }

    /**
     * The source line uses the large ratio, the destination and both amounts use the increased
     * ratio, and the rest use the plain chosen size.
     */
    public void applyTextSizes(ViewHolder holder) {
        holder.src.setTextSize(fontSize * largeRatio);
        holder.dst.setTextSize(fontSize * increasedRatio);
        holder.distance.setTextSize(fontSize);
        holder.comment.setTextSize(fontSize);
        holder.name.setTextSize(fontSize);
        holder.service.setTextSize(fontSize);
        holder.amount.setTextSize(fontSize * increasedRatio);
        holder.approximateAmount.setTextSize(fontSize * increasedRatio);
        holder.regtime.setTextSize(fontSize);
    }
}
