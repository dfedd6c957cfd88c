/*
 * Holds the shared keys, limits and colors for live-update notifications. The push factory checks
 * incoming push extras against BrazeKeys and the two status values. The notification manager uses
 * the channel values, the ORDER_ID extra, the ETA_SHORT message key and the Defaults timeout. The
 * dismiss receiver reads the same ORDER_ID extra back, so the manager and the receiver must keep
 * using the same key.
 */
package rbi.android.app.LiveUpdatesNotifications

/**
 * Centralized constants for the Live Updates notification system.
 *
 * When adding a new market, update [Markets] accordingly.
 */
object LiveUpdateConstants {

    // ── Notification configuration ──

    const val CHANNEL_ID = "live_updates_channel"
    /**
     * The manager uses the channel name and description only when no channel with CHANNEL_ID
     * exists yet, so editing them does not change a channel that is already created.
     */
    const val CHANNEL_NAME = "Live order updates"
    const val CHANNEL_DESCRIPTION = "Shows live order delivery updates"

    const val PREFS = "live_update_prefs"
    const val ACTIVE_ORDERS_KEY = "active_orders"
    const val MAX_ACTIVE_ORDERS = 5
    const val DISMISSED_ORDERS_KEY = "dismissed_orders"

    // ── Status values ──

    const val COMMITTED = "COMMITTED"
    /**
     * The factory returns null for a push with either of these statuses, so it never reaches the
     * manager.
     */
    const val QUOTE_SUCCESSFUL = "QUOTE_SUCCESSFUL"

    // ── Intent extras ──

    const val ORDER_ID = "order_id"

    // ── Defaults ──

    object Defaults {
        /** Auto-dismiss delay for terminal notifications (15 minutes). */
        const val TIMEOUT_AFTER_MS = 15L * 60 * 1000L

        /** Status used when none is provided. */
        const val FALLBACK_STATUS = "ORDER_CREATED"
    }

    // ── Braze push extras keys ──

    object BrazeKeys {
        /**
         * A push counts as a live update only when this extra is exactly "true"; any other value,
         * or no value, goes to the default factory.
         */
        const val LIVE_UPDATE_FLAG = "live_update"
        /**
         * This extra is required; without it the live-update push is dropped, and its value is
         * used as the order id for store lookups.
         */
        const val ACTIVITY_ID = "activity_id"
        const val STATUS = "status"
        /**
         * The ETA is parsed with toIntOrNull, so text such as "12m" becomes a null ETA.
         */
        const val ETA = "eta"
        const val PIN_CODE = "pincode"
    }

    // ── Plugin data map keys ──

    object PluginKeys {
        const val BRAND = "brand"
        const val STATUS = "status"
        const val SERVICE_MODE = "serviceMode"
        const val ORDER_ID = "orderId"
        const val ORDER_NUMBER = "orderNumber"
        const val ETA = "eta"
        const val CREATED_AT = "createdAt"
        const val RTL = "rtl"
        const val CONTENT_MESSAGES = "contentMessages"
    }

    // ── Message keys (from contentMessages map) ──

    object MessageKeys {
        const val ORDER_PLACED = "orderPlaced"
        const val ORDER_READY_SOON = "orderWillBeReadySoon"
        const val ORDER_READY = "orderIsReady"
        const val ORDER_ON_THE_WAY = "orderWayShort"
        const val ORDER_DELIVERED = "orderDeliveredShort"
        const val ORDER_PICKED_LABEL = "orderPicked"
        const val ORDER_CONFIRMED = "orderConfirmedShort"
        const val ORDER_PREPARING = "orderPreparingShort"
        const val ORDER_COMPLETED = "orderCompleted"
        const val ORDER_CANCELLED = "orderCancelled"
        /**
         * If this message is missing, the label becomes empty and the sub text starts with a space
         * before the formatted ETA.
         */
        const val ETA_SHORT = "etaShort"
        const val PINCODE_LABEL = "driverPinShort"
        const val ORDER_TIME_SHORT = "orderTimeShort"
        const val ORDER_CANCELLED_LABEL = "orderCancelLabel"
        const val ORDER_PLACED_AT = "orderPlacedAt"
        const val ORDER_NUMBER_LABEL = "orderNumberLabel"
    }

    // ── Distinct brand colors ──

    object Colors {
        /**
         * These are ARGB values; each INACTIVE color is its ACTIVE color with alpha 0x66 (102/255,
         * about 40%). toInt() is needed because 0xFF... literals overflow Int as written.
         */
        const val ACTIVE_FHS = 0xFFC40000.toInt()
        const val INACTIVE_FHS = 0x66C40000.toInt()
        const val ACTIVE_BK = 0xFFFF8732.toInt()
        const val INACTIVE_BK = 0x66FF8732.toInt()
        const val ACTIVE_PLK = 0xFFFF7D00.toInt()
        const val INACTIVE_PLK = 0x66FF7D00.toInt()
    }

    // ── Markets ──

    object Markets {
        const val BK = "bk"
        const val PLK = "plk"
    }
}
