/*
 * Runnable that shows the blocked message: the block code is formatted into the you_are_blocked
 * string resource and passed to showMessage.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class BlockedMessageTask implements Runnable {
    final int blockCode;
    final ServiceCallback callback;

    BlockedMessageTask(ServiceCallback callback, int blockCode) {
        this.callback = callback;
        this.blockCode = blockCode;
    }

    public void run(){
        callback.activity.showMessage(String.format(callback.activity.getString(R.string.you_are_blocked), blockCode));
    }
}
