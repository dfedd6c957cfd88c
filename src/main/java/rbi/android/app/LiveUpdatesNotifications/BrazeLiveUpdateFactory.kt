package rbi.android.app.LiveUpdatesNotifications

import android.app.Notification
import android.os.Build
import com.amplitude.core.remoteconfig.getString
import com.braze.IBrazeNotificationFactory
import com.braze.models.push.BrazeNotificationPayload

/**
 * Wraps Braze's default factory. Pushes flagged as live updates never get a Braze-rendered
 * notification. If the manager is null they are dropped silently.
 */
class BrazeLiveUpdateFactory(
    private val defaultFactory: IBrazeNotificationFactory,
    private val liveUpdateManager: LiveUpdateNotificationManager?
) : IBrazeNotificationFactory {

    override fun createNotification(payload: BrazeNotificationPayload): Notification? {
        val extras = payload.extras

        // --- 0. Non-live-update push passthrough ---
        if (extras.getString(LiveUpdateConstants.BrazeKeys.LIVE_UPDATE_FLAG) != "true") {
            return defaultFactory.createNotification(payload)
        }

        // From here on the push is a live update: it is either handed to the manager
        // or suppressed, and never passed to the default factory.

        // --- 1. API check (require Android 16 / API 36) ---
        if (Build.VERSION.SDK_INT < 36) {
            return null
        }

        // --- 2. Parse required fields ---
        val activityId = extras.getString(LiveUpdateConstants.BrazeKeys.ACTIVITY_ID) ?: return null
        val status = extras.getString(LiveUpdateConstants.BrazeKeys.STATUS)

        val eta = extras.getString(LiveUpdateConstants.BrazeKeys.ETA)
        // A non-numeric ETA becomes null instead of throwing, so the update still goes through
        // without an ETA.
        val etaMinutes = eta?.toIntOrNull()

        val pinCode = extras.getString(LiveUpdateConstants.BrazeKeys.PIN_CODE)

        // --- 3. Initial COMMITTED / QUOTE_SUCCESSFUL push: don't render ongoing yet ---
        if (status == LiveUpdateConstants.COMMITTED || status == LiveUpdateConstants.QUOTE_SUCCESSFUL) {
            // Returning null here suppresses the push entirely. The ongoing notification is not
            // created or updated for these statuses.
            return null
        }

        // --- 4. Update locally via manager ---
        liveUpdateManager?.updateFromBraze(activityId, status, etaMinutes, pinCode)

        // --- 5. Live-update push handled without rendering a notification via Braze's factory ---
        return null
    }
}
