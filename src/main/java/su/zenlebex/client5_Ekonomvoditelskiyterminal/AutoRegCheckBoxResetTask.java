package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.CheckBox;

/**
 * Stores the new free order counts and, in one autoreg mode, unchecks the autoreg button.
 */
class AutoRegCheckBoxResetTask implements Runnable
{
    final int count;
    final int total;
    final ServiceCallback callback;

    AutoRegCheckBoxResetTask(ServiceCallback callback, int count, int total) {
        this.callback = callback;
        this.count = count;
        this.total = total;
    }

    public void run(){

        callback.activity.regionAdapter.setFreeOrdersCount(count, total);

        // снимаем чекбокс авторегистрации
        boolean auto24 = callback.activity.preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean autoregActivated = callback.activity.preferences.getBoolean("autoreg_activated", false);
        if(auto24 && autoregActivated){
            CheckBox autoreg_button = (CheckBox) callback.activity.findViewById(R.id.autoreg_button);
            autoreg_button.setChecked(false);
        }

    }
}
