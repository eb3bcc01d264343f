/*
 * Runnable that passes the given status text unchanged to the activity's showStatus.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

// Задача StatusTextTask: показывает заданный текст статуса
class StatusTextTask implements Runnable {
    final String text;
    final ServiceCallback callback;

    StatusTextTask(ServiceCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    public void run(){
        callback.activity.showStatus(text);
    }
}
