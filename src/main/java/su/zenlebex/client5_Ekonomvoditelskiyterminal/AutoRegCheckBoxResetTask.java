/*
 * Runnable that stores a region's new free-order count in the region adapter. Then, if the autoreg
 * button mode preference is "1" and autoreg is marked activated, it unchecks the autoreg checkbox.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.CheckBox;

class AutoRegCheckBoxResetTask implements Runnable
{
    final int regionId;
    final int freeOrders;
    final ServiceCallback callback;

    AutoRegCheckBoxResetTask(ServiceCallback callback, int regionId, int freeOrders) {
        this.callback = callback;
        this.regionId = regionId;
        this.freeOrders = freeOrders;
    }

    public void run(){

        callback.activity.regionAdapter.setFreeOrdersCount(regionId, freeOrders);

        // снимаем чекбокс авторегистрации
        boolean auto24 = callback.activity.preferences.getString("autoreg_button_mode", "0").equals("1");
        // Both conditions must hold. With the default mode "0", or autoreg not activated, the
        // checkbox keeps its state.
        boolean autoregActivated = callback.activity.preferences.getBoolean("autoreg_activated", false);
        if(auto24 && autoregActivated){
            CheckBox autoreg_button = (CheckBox) callback.activity.findViewById(R.id.autoreg_button);
            autoreg_button.setChecked(false);
        }

    }
}
