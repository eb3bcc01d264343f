package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes a list position from the service to the order adapter without changing it.
 */
class SelectItemRunnable implements Runnable {
    private final int position;
    private final ServiceCallback callback;

    SelectItemRunnable(ServiceCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    public void run() {
        callback.activity.orderAdapter.selectItem(position);
    }
}
