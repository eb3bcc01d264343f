/*
 * Reads the qrCode field from a JSON response and asks the activity whether to print the invoice
 * for the given order id with that code.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

import org.json.JSONObject;

class QrCodeRunnable implements Runnable {
    private final String json;
    private final int orderId;
    private final ServiceCallback callback;

    QrCodeRunnable(ServiceCallback callback, String json, int orderId) {
          this.callback = callback;
          this.json = json;
          this.orderId = orderId;
    }

    public void run() {
          try {
              // Malformed JSON or a missing qrCode makes the constructor or getString throw a
              // JSONException; the exception is logged and askPrintInvoice is not called.
              JSONObject resp = new JSONObject(json);
              String qrCode = resp.getString("qrCode");

              callback.activity.askPrintInvoice(orderId, qrCode);

          } catch (Exception e) {
              Log.e("skat", Log.getStackTraceString(e));
          }
    }
}
