/*
 * Runnable that shows a yes/no dialog proposing a profile by name. Yes hands this task to
 * ProfileProposalConfirmListener, which selects the profile id through the service; No only
 * cancels the dialog.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;

// Задача ProfileProposalDialogTask: диалог с предложением выбрать профиль
class ProfileProposalDialogTask implements Runnable
{
    final int profileId;
    final String profileName;
    final ServiceCallback callback;

    ProfileProposalDialogTask(ServiceCallback callback, String profileName, int profileId) {
        this.callback = callback;
        this.profileName = profileName;
        this.profileId = profileId;
    }

    public void run(){

        AlertDialog.Builder builder = new AlertDialog.Builder(callback.activity);
        // With setCancelable(false), back cannot dismiss the dialog, so it closes through one of
        // its two buttons.
        builder.setMessage(String.format(callback.activity.getString(R.string.profile_proposal), profileName))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new ProfileProposalConfirmListener(this))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // The dialog is handed to trackDialog before it is shown.
        callback.activity.trackDialog(alert);
        alert.show();
    }
}
