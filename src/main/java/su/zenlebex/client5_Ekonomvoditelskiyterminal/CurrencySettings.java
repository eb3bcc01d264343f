package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Валюта сумм таксометра (TaxometrUpdateTask, TaxometrUpdate через MainActivity.currencySettings):
 * знак из настройки "currency", которую присылает сервер.
 */
public class CurrencySettings {
    public String currency;

    public static CurrencySettings getInstance(Context context) {
        CurrencySettings settings = new CurrencySettings();
        settings.currency = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("currency", context.getString(R.string.currency_default));
        return settings;
    }
}
