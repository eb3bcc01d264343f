/*
 * Builds and draws the main menu tile grid, adding live status, unread badges and a taxometer icon
 * to the tiles. The base constructor calls loadItems to build the list of MenuItem objects, and a
 * preference listener rebuilds that list when either of the two status settings changes. The
 * setters store state from outside (status, "changing" flag, unread counts, taxometer activity),
 * and each one calls notifyDataSetChanged so that getView redraws the tiles. getView draws on top
 * of the base rendering by looking up each tile by its key. Only the status tile is ever disabled.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

import utils.AppLogger;

/**
 * Адаптер плитки основного меню
 */
public class MainMenuGridAdapter extends MainMenuGridBaseAdapter {

    /** Настройки, при изменении которых следует перечитать пункты меню */
    private static final List<String> statusSettingKeys = Arrays.asList(
            "changestatus_enable",
            "cabinet_enabled"
    );

    /**
     * The base constructor has already run loadItems before this body runs, so the first list is
     * built before the listener exists. loadItems must therefore not rely on this class's instance
     * fields, because their initializers run only after super() returns.
     */
    public MainMenuGridAdapter(Context context) {
        super(context);
        registerPreferenceListener();
    }

    /** Слушатель настроек; держится здесь, потому что настройки хранят слушателей лишь по слабой ссылке */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private void registerPreferenceListener() {
        App.getContextPreferences(context).
                registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        AppLogger.log("MainMenuGridAdapter", "Изменена настройка " + key);
                        // Only the keys that decide whether the status and cabinet tiles appear
                        // cause a rebuild; any other key is only logged. A rebuild creates new
                        // MenuItem objects, so an icon changed by setTaxometerActive goes back to
                        // the plain taxometr icon.
                        if (getStatusSettingKeys().contains(key)) {
                            loadItems();
                        }
                    }
                });
    }

    /** Число предварительных заказов */
    private int unreadOrdersCount = 0;
    /** Число непрочитанных объявлений */
    private Integer unreadAdsCount = 0;

    public boolean onBreak = false;
    public boolean systemBusy = false;
    /**
     * While this is true, isEnabled rejects the status tile and areAllItemsEnabled returns false.
     * setChanging sets it, and it is cleared by setChanging(false) or by the next setStatus.
     */
    private boolean changing = false;

    /**
     * This must return false whenever isEnabled can return false for some position. Here that
     * happens only while changing is set.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !changing;
    }

    /** Устанавливает список элементов плитки */
    @Override
    protected void loadItems() {
        // A new list is built on every call. The result is: the optional status tile, then
        // regions, taxometr, reservorders, messages, ads, then cabinet or statistic, then
        // advanced, settings and exit. That gives 9 tiles, or 10 with the status tile.
        items = new ArrayList<>();

        SharedPreferences prefs = App.getPreferences();

        // The flag must equal exactly "1". A missing key falls back to "0" and hides the tile.
        if (Objects.equals(prefs.getString("changestatus_enable", "0"), "1")) {
            MenuItem changeStatus = new MenuItem(
                    "changestatus",
                    context.getString(R.string.status_on_line),
                    R.drawable.status_on_line);
            items.add(changeStatus);
        }

        MenuItem regions = new MenuItem(
                "regions",
                context.getString(R.string.regions),
                R.drawable.regions);
        items.add(regions);

        MenuItem taxometr = new MenuItem(
                "taxometr",
                context.getString(R.string.taxometr),
                R.drawable.taxometr);
        items.add(taxometr);

        MenuItem reservOrders = new MenuItem(
                "reservorders",
                context.getString(R.string.reservorders),
                R.drawable.calendar);
        items.add(reservOrders);

        MenuItem messages = new MenuItem(
                "messages",
                context.getString(R.string.messages),
                R.drawable.messages);
        items.add(messages);

        MenuItem openAds = new MenuItem(
                "ads",
                context.getString(R.string.open_ads),
                R.drawable.ads_quad);
        items.add(openAds);

        // Cabinet and statistic are mutually exclusive and take the same slot: cabinet when
        // cabinet_enabled is "1", statistic in every other case.
        if (Objects.equals(prefs.getString("cabinet_enabled", "0"), "1")) {
            MenuItem cabinet = new MenuItem(
                    "cabinet",
                    context.getString(R.string.cabinet),
                    R.drawable.cabinet);

            items.add(cabinet);
        } else {
            MenuItem statistic = new MenuItem(
                    "statistic",
                    context.getString(R.string.statistic),
                    R.drawable.chronometer);

            items.add(statistic);
        }

        MenuItem advanced = new MenuItem(
                "advanced",
                context.getString(R.string.advanced),
                R.drawable.info);

        items.add(advanced);

        MenuItem settings = new MenuItem(
                "settings",
                context.getString(R.string.settings),
                R.drawable.settings);

        items.add(settings);

        MenuItem exit = new MenuItem(
                "exit",
                context.getString(R.string.exit),
                R.drawable.exit);

        items.add(exit);

        // Needed so that the grid reads getCount and getView again after the list has been
        // replaced.
        this.notifyDataSetChanged();
    }

    /** Устанавливает число непрочитанных объявлений */
    public void setUnreadAdsCount(Integer unreadAdsCount) {
        AppLogger.log("MainMenuGridAdapter", "Изменилось количество непрочитанных объявлений: " + unreadAdsCount);
        this.unreadAdsCount = unreadAdsCount;
        notifyDataSetChanged();
    }

    /** Устанавливает текущий статус экипажа */
    public void setStatus(boolean onBreak, boolean systemBusy) {
        this.onBreak = onBreak;
        this.systemBusy = systemBusy;
        // A new status ends the "changing" state. This enables the status tile again, and the next
        // draw restores full icon opacity.
        changing = false;

        notifyDataSetChanged();
    }

    /** Показывает состояние в процессе изменения */
    public void setChanging(boolean changing) {
        this.changing = changing;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView has already set the label and icon, hidden the badge and subtitle, and
        // reset alpha to 1.0. The branches below therefore only switch things on. A recycled view
        // that showed a badge loses it once the count drops to 0.
        View view = super.getView(position, convertView, parent);
        MainMenuGridBaseAdapter.MenuItem item =
                (MainMenuGridBaseAdapter.MenuItem) getItem(position);

        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        if (holder != null) {
            // key is the service id, not the displayed text. Tiles not listed here keep the
            // rendering from the base getView.
            switch (item.key) {
                case "reservorders":
                    // For example, unreadOrdersCount 3 shows a badge reading "3". Locale.ENGLISH
                    // keeps the digits Western whatever the device locale is.
                    if (unreadOrdersCount > 0) {
                        AppLogger.log("MainMenuGridAdapter", "Показываем значок с кол-во предварительных");
                        holder.countText.setText(String.format(Locale.ENGLISH, "%d", unreadOrdersCount));
                        holder.countText.setVisibility(View.VISIBLE);
                    }
                    break;
                case "ads":
                    if (unreadAdsCount > 0) {
                        AppLogger.log("MainMenuGridAdapter", "Показываем значок с кол-во объявлений");
                        holder.countText.setText(String.format(Locale.ENGLISH, "%d", unreadAdsCount));
                        holder.countText.setVisibility(View.VISIBLE);
                    }
                    break;
                case "changestatus":
                    // systemBusy takes priority over onBreak. With both true, the tile shows the
                    // system-busy title and icon.
                    if (systemBusy) {
                        holder.titleText.setText(context.getString(R.string.status_busy_by_system));
                        holder.iconView.setImageResource(R.drawable.status_system_busy);
                    } else {
                        if (onBreak) {
                            holder.titleText.setText(context.getString(R.string.status_on_break));
                            holder.iconView.setImageResource(R.drawable.status_on_break);
                        } else {
                            holder.titleText.setText(context.getString(R.string.status_on_line));
                            holder.iconView.setImageResource(R.drawable.status_on_line);
                        }
                    }

                    // The subtitle is chosen separately from the title. While changing, the title
                    // still reflects the last status, but the subtitle says "changing" and the
                    // icon is dimmed to 0.4.
                    if (changing) {
                        holder.subtitleText.setText(context.getString(R.string.status_changing));
                        holder.iconView.setAlpha(0.4f);
                    } else if (systemBusy) {
                        holder.subtitleText.setText(context.getString(R.string.status_system_busy_note));
                    } else if (onBreak) {
                        holder.subtitleText.setText(context.getString(R.string.status_action_return));
                    } else {
                        holder.subtitleText.setText(context.getString(R.string.status_action_break));
                    }

                    holder.subtitleText.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return view;
    }

    public void setUnreadOrdersCount(int unreadOrdersCount) {
        this.unreadOrdersCount = unreadOrdersCount;
        notifyDataSetChanged();
    }

    /**
     * Changes the icon of the first taxometr item in place and stops at that match. A later
     * loadItems rebuild discards the change.
     */
    public void setTaxometerActive(boolean isActive) {
        for (MainMenuGridBaseAdapter.MenuItem item : items) {
            if (item.key.equals("taxometr")) {
                item.iconRes = isActive ? R.drawable.taxometr_active : R.drawable.taxometr;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the status tile can be disabled, and only while a change is in progress; every other
     * tile always accepts clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        MainMenuGridBaseAdapter.MenuItem item =
                (MainMenuGridBaseAdapter.MenuItem) getItem(position);

        if (item.key.equals("changestatus") && changing)
            return false;

        return true;
    }

    /**
     * Shared by the preference listener to decide whether a changed key needs the items reloaded.
     */
    static List<String> getStatusSettingKeys() {
        return statusSettingKeys;
    }
}
