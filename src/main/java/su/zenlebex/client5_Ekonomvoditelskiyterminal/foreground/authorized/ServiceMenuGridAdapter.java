/*
 * Builds the service menu tiles from app preferences and a device check, using the shared base
 * adapter for drawing. Card payment, photo report and promised payment each appear only when their
 * preference is exactly "1". Sync and about are always present, and the GPS tile depends on
 * DeviceUtils.isGpsStatusHidden. The grid therefore holds between 2 and 6 tiles, in the order pay,
 * photo, promised_payment, sync, gps, about.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Objects;

import device.DeviceUtils;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

/**
 * Адаптер плитки сервисного меню
 */
public class ServiceMenuGridAdapter extends MainMenuGridBaseAdapter {
    /** Конструктор, устанавливающий параметры */
    public ServiceMenuGridAdapter(Context context) {
        super(context);
    }

    /** Устанавливает список элементов плитки */
    @Override
    protected void loadItems() {
        items = new ArrayList<>();

        SharedPreferences prefs = App.getPreferences();

        // A missing key falls back to "0" and hides the tile; any value other than "1" hides it
        // too.
        if (Objects.equals(prefs.getString("cardpay_enable", "0"), "1")) {
            MenuItem addPmt = new MenuItem(
                    "pay",
                    context.getString(R.string.add_payment),
                    R.drawable.card);

            items.add(addPmt);
        }

        if (Objects.equals(prefs.getString("photo_enable", "0"), "1")) {
            MenuItem photoRep = new MenuItem(
                    "photo",
                    context.getString(R.string.photoreport),
                    R.drawable.camera);

            items.add(photoRep);
        }

        if (Objects.equals(prefs.getString("promised_payments_active", "0"), "1")) {
            MenuItem promisedPmt = new MenuItem(
                    "promised_payment",
                    context.getString(R.string.promised_payment),
                    R.drawable.wxbanker);

            items.add(promisedPmt);
        }

        // Sync is added unconditionally, so the list is never empty even with every optional flag
        // off.
        MenuItem sync = new MenuItem(
                "sync",
                context.getString(R.string.sync),
                R.drawable.sync);


        items.add(sync);

        // The GPS tile is skipped only when DeviceUtils reports the GPS status hidden for this
        // context.
        if (!DeviceUtils.isGpsStatusHidden(context)) {
            MenuItem gpsInfo = new MenuItem(
                    "gps",
                    context.getString(R.string.gps_status),
                    R.drawable.gps);


            items.add(gpsInfo);
        }

        MenuItem about = new MenuItem(
                "about",
                context.getString(R.string.about),
                R.drawable.about);

        items.add(about);



        // Needed so that the grid re-reads the list after it has been replaced.
        this.notifyDataSetChanged();
    }
}
