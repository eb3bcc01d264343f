/*
 * Runnable that shows the unblocked_success string through the activity's showMessage.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class UnblockSuccessTask implements Runnable
{
    final ServiceCallback callback;

    UnblockSuccessTask(ServiceCallback callback){
        this.callback = callback;
    }

    public void run(){
        callback.activity.showMessage(callback.activity.getString(R.string.unblocked_success));
    }
}
