/*
 * Service modes for an order, parsed case-insensitively from strings; null or unknown names give
 * null.
 */
package rbi.android.app.LiveUpdatesNotifications

enum class ServiceMode {
    DELIVERY,
    PICKUP;

    companion object {
        fun from(value: String?): ServiceMode? = try {
            value?.uppercase()?.let { valueOf(it) }
        } catch (_: Exception) {
            null
        }
    }
}
