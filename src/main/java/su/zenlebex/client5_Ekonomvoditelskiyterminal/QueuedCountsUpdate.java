/*
 * Runnable that writes the queued-order and assigned-preorder counts into their text views. Each
 * count view and its icon are enabled only when that count is above zero. A positive queued count
 * also makes the order controller show queued orders under the given label. A zero or negative
 * count hides them.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.widget.TextView;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.icons.Icon;

class QueuedCountsUpdate implements Runnable {
    final int preorders;
    final String label;
    final int queued;
    final ServiceCallback callback;

    QueuedCountsUpdate(ServiceCallback callback, int queued, int preorders, String label) {
        this.callback = callback;
        this.queued = queued;
        this.preorders = preorders;
        this.label = label;
    }

    public void run() {
        TextView queuedTextView = (TextView) callback.activity.findViewById(R.id.queuedOrdersCount);
        TextView preordersTextView = (TextView) callback.activity.findViewById(R.id.assignedPreordersCount);
        Icon queuedIcon = (Icon) callback.activity.findViewById(R.id.queuedOrdersIndicator);
        Icon preordersIcon = (Icon) callback.activity.findViewById(R.id.assignedPreordersIndicator);
        queuedTextView.setText(String.format("%d", new Object[]{Integer.valueOf(queued)}));
        preordersTextView.setText(String.format("%d", new Object[]{Integer.valueOf(preorders)}));
        // Negative counts take the same branch as zero.
        if (this.queued > 0) {
            queuedTextView.setEnabled(true);
            queuedIcon.setEnabled(true);
            callback.activity.orderController.showQueuedOrders(this.label);
        } else {
            queuedTextView.setEnabled(false);
            queuedIcon.setEnabled(false);
            callback.activity.orderController.hideQueuedOrders();
        }
        // The preorder count changes only its view and icon; no order controller call follows.
        if (this.preorders > 0) {
            preordersTextView.setEnabled(true);
            preordersIcon.setEnabled(true);
        } else {
            preordersTextView.setEnabled(false);
            preordersIcon.setEnabled(false);
        }
    }
}
