/*
 * Runnable that either shows the profile select button with the given label or hides it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;
import android.widget.Button;

// Задача ProfileSelectButtonTask: показывает или скрывает кнопку выбора профиля
class ProfileSelectButtonTask implements Runnable{
    final boolean visible;
    final String label;
    final ServiceCallback callback;

    ProfileSelectButtonTask(ServiceCallback callback, boolean visible, String label) {
        this.callback = callback;
        this.visible = visible;
        this.label = label;
    }

    public void run() {
        Button profileSelect = (Button) callback.activity.findViewById(R.id.profileSelectButton);

        if(visible) {
            profileSelect.setVisibility(View.VISIBLE);
            profileSelect.setText(label);
        }else{
            // When hidden, the label is not read and the button keeps its old text.
            profileSelect.setVisibility(View.GONE);
        }
    }
}
