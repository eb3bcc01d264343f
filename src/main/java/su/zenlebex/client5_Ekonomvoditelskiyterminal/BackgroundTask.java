package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Валюта сумм таксометра (TaxometrUpdateTask, TaxometrUpdate через MainActivity.clientManager):
 * знак из настройки "currency", которую присылает сервер.
 */
public class BackgroundTask {
    public String currency;

    public static BackgroundTask getInstance(Context context) {
        BackgroundTask task = new BackgroundTask();
        task.currency = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("currency", context.getString(R.string.currency_default));
        return task;
    }
}
