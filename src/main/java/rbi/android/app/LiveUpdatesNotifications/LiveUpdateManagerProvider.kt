package rbi.android.app.LiveUpdatesNotifications

import android.content.Context

/**
 * Lightweight shared provider so the same manager instance is reused
 * across callers.
 */
object LiveUpdateManagerProvider {
    private var instance: LiveUpdateNotificationManager? = null

    /**
     * Created lazily on first call from the application context, so no Activity is held.
     */
    fun get(context: Context): LiveUpdateNotificationManager? {
        if (instance == null) {
            instance = LiveUpdateNotificationManager(context.applicationContext)
        }
        return instance
    }
}
