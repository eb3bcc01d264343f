/*
 * Runnable that asks the activity to show the advert dialog; any exception is printed and does not
 * leave run().
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

class AdvertDialogTask implements Runnable {
    final ServiceCallback callback;

    AdvertDialogTask(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            callback.activity.showAdvertDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
