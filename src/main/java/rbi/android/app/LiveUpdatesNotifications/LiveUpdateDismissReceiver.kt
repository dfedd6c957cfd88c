/*
 * Handles the swipe-dismiss broadcast that the manager attaches to each notification. Unless the
 * order is already dismissed, it records the dismissal and clears the order's stored state.
 */
package rbi.android.app.LiveUpdatesNotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LiveUpdateDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        val orderId = intent.getStringExtra(LiveUpdateConstants.ORDER_ID)
        if (orderId == null) return
        if (LiveUpdateStore.isDismissed(context, orderId)) return

        // Marking the order dismissed first makes later startOrUpdate and updateFromBraze calls
        // for it return early.
        LiveUpdateStore.markDismissed(context, orderId)
        LiveUpdateStore.removeActiveOrder(context, orderId)
        LiveUpdateStore.clear(context, orderId)
    }
}
