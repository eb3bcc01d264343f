/*
 * Runnable that shows a toast with the given text, long when isLong is true and short otherwise.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.Toast;

// Задача ToastTask: показывает toast с заданным текстом
class ToastTask implements Runnable{
    final boolean isLong;
    final String message;
    final ServiceCallback callback;

    ToastTask(ServiceCallback callback, boolean isLong, String message) {
        this.callback = callback;
        this.isLong = isLong;
        this.message = message;
    }

    public void run(){
        int len = isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
        // The toast is built on the application context, not on the activity itself.
        Toast.makeText(callback.activity.getApplicationContext(), message, len).show();
    }
}
