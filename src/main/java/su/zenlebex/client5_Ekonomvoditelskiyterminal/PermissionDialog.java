/*
 * Shows a dialog about location access that cannot be dismissed without a choice. Grant asks the
 * system for fine and coarse location with request code 1, and exit finishes the activity.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Диалог с объяснением, зачем приложению нужны разрешения; по нажатию запрашивает их у системы.
 * После ответа системы BootstrapActivity в onResume проверяет разрешения снова.
 */
public class PermissionDialog {
    /**
     * Both location permissions are asked for together in a single system request; the array is
     * public static, so other classes can read the same list.
     */
    public static final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static final int REQUEST_CODE = 1;

    private final BootstrapActivity activity;

    public PermissionDialog(BootstrapActivity activity) {
        this.activity = activity;
    }

    public void show() {
        // With setCancelable(false), back or an outside tap cannot close it, so the user must
        // press one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(R.string.permission_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_dialog_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissions, REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.permission_dialog_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining ends the activity instead of going on without location.
                        activity.finish();
                    }
                })
                .show();
    }
}
