package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Passes the given page number to the activity's showPage.
 */
class StatusRunnable implements Runnable {
    private final int page;
    private final ServiceCallback callback;

    StatusRunnable(ServiceCallback callback, int page) {
          this.callback = callback;
          this.page = page;
    }

    public void run() {
          callback.activity.showPage(page);
    }
}
