/*
 * Positive-button handler for the profile proposal dialog. It asks the service to select the
 * profile id held by the task that built the dialog, and it only prints a RemoteException.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.DialogInterface;
import android.os.RemoteException;

class ProfileProposalConfirmListener implements DialogInterface.OnClickListener
{
    final ProfileProposalDialogTask task;

    ProfileProposalConfirmListener(ProfileProposalDialogTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        try {
            task.callback.activity.service2.selectProfile(task.profileId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
