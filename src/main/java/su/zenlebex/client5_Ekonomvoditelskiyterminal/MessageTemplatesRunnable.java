/*
 * Rebuilds the message template list: messageAdapter is cleared first, so loadMessageTemplates
 * starts from an empty adapter.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class MessageTemplatesRunnable implements Runnable {

    private final ServiceCallback callback;

    MessageTemplatesRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.activity.messageAdapter.clear();
        callback.activity.loadMessageTemplates();
    }
}
