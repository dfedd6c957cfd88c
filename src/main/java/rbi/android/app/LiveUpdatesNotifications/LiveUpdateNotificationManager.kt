package rbi.android.app.LiveUpdatesNotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import kotlin.math.abs
import rbi.android.app.LiveUpdatesNotifications.branding.BrandThemeResolver

/**
 * One notification per order, with its ID derived from the order ID. All render inputs are
 * persisted so the notification can be rebuilt from the store.
 */
class LiveUpdateNotificationManager(context: Context) {

    /**
     * The application context lets the shared provider keep this instance for the process
     * lifetime.
     */
    private val context = context.applicationContext
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val CHANNEL_ID = LiveUpdateConstants.CHANNEL_ID
    }

    init {
        // On API 26+ a notification posted to a missing channel is not shown, so the channel is
        // set up before any notify.
        ensureChannel()
    }

    /**
     * Starts or updates a live-update notification for a given order.
     *
     * Stores all order context for rehydration, caps the active orders,
     * cancels evicted orders, then delegates rendering to [notify].
     *
     * @param orderId Unique order identifier (used to derive the notification ID).
     * @param status Raw order status string (e.g. "CONFIRMED").
     * @param brand Brand code (e.g. "fhs", "bk", "plk").
     * @param etaMinutes Delivery ETA in minutes, or null.
     * @param messages Localized content messages from the "contentMessages" map.
     * @param rtl Whether the content locale is right-to-left.
     * @param createdAt Date string of the order creation time.
     * @param serviceMode Service mode string (e.g. "DELIVERY").
     * @param orderNumber Order number (nullable).
     * @param driverPin Driver pickup PIN (nullable).
     */
    fun startOrUpdate(
        orderId: String,
        status: String,
        brand: String,
        etaMinutes: Int?,
        messages: Map<String, String>,
        rtl: Boolean,
        createdAt: String,
        serviceMode: String,
        orderNumber: String?,
        driverPin: String?
    ) {
        // Once the user dismisses an order, no later call re-shows it.
        if (LiveUpdateStore.isDismissed(context, orderId)) return

        // 1) Store all context BEFORE rendering
        LiveUpdateStore.saveCreatedAt(context, orderId, createdAt)
        LiveUpdateStore.saveMessages(context, orderId, messages)
        LiveUpdateStore.saveRtl(context, orderId, rtl)
        LiveUpdateStore.saveLastStatus(context, orderId, status)
        // Returns the ID of an order pushed out by the cap, or null.
        val evicted = LiveUpdateStore.addActiveOrder(context, orderId)
        LiveUpdateStore.saveServiceMode(context, orderId, serviceMode)
        LiveUpdateStore.saveOrderNumber(context, orderId, orderNumber)
        LiveUpdateStore.saveEtaMinutes(context, orderId, etaMinutes)
        LiveUpdateStore.saveBrand(context, orderId, brand)

        // 2) Eviction: cancel the evicted notification from the system bar
        if (evicted != null) {
            // Only the system-bar entry is cancelled here.
            cancelNotification(evicted)
        }
        if (evicted == orderId) return

        // 3) Render the notification
        val mode = ServiceMode.from(serviceMode)
        val orderState = OrderState.from(status, mode)
        notify(orderId, brand, orderState, etaMinutes, createdAt, driverPin, orderNumber, serviceMode, messages, rtl)
    }

    /**
     * Re-renders all active order notifications with updated language content.
     */
    fun updateLanguage(
        messages: Map<String, String>,
        rtl: Boolean
    ) {
        // Only orders still in the active set are re-rendered. The driver PIN comes from the value
        // saved by updateFromBraze.
        val activeIds = LiveUpdateStore.getActiveOrders(context)
        for (orderId in activeIds) {
            LiveUpdateStore.saveMessages(context, orderId, messages)
            LiveUpdateStore.saveRtl(context, orderId, rtl)

            val status = LiveUpdateStore.getLastStatus(context, orderId)
            val createdAt = LiveUpdateStore.getCreatedAt(context, orderId)
            val brand = LiveUpdateStore.getBrand(context, orderId)
            val orderNumber = LiveUpdateStore.getOrderNumber(context, orderId)
            val serviceModeStored = LiveUpdateStore.getServiceMode(context, orderId)
            val mode = ServiceMode.from(serviceModeStored)
            val orderState = OrderState.from(status, mode)
            val etaMinutes = LiveUpdateStore.getEtaMinutes(context, orderId)
            val driverPin = LiveUpdateStore.getDriverPin(context, orderId)

            // The enum name is passed rather than the raw stored string, because notify compares
            // serviceMode to exactly "DELIVERY".
            notify(orderId, brand, orderState, etaMinutes, createdAt, driverPin, orderNumber, mode?.name, messages, rtl)
        }
    }

    /**
     * Core notification builder/renderer. Builds the Android promoted ongoing
     * notification with a progress style, and posts it to the system bar.
     */
    private fun notify(
        orderId: String,
        brand: String,
        state: OrderState,
        etaMinutes: Int?,
        createdAt: String?,
        driverPin: String?,
        orderNumber: String?,
        serviceMode: String?,
        messages: Map<String, String>,
        rtl: Boolean
    ) {
        val notifId = notificationIdFor(orderId)
        val theme = BrandThemeResolver.resolve(brand, state.name)

        // Same channel and notifId on every call, so updates replace the notification in place.
        // setOnlyAlertOnce keeps the updates silent after the first alert.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(theme.smallIcon)
            .setLargeIcon(
                IconCompat
                    .createWithResource(context, theme.largeIcon)
                    .toIcon(context)
            )
            .setOngoing(state.isOngoing)
            .setOnlyAlertOnce(true)
            .setRequestPromotedOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentTitle(
                LiveUpdateTextProvider.title(state, serviceMode, messages)
            )
            .setContentText(
                LiveUpdateTextProvider.subtitle(state, createdAt, driverPin, orderNumber, serviceMode, messages)
            )
            .setShowWhen(false)

        // Attach the segmented progress style for every state except cancelled.
        if (state != OrderState.CANCELLED) {
            // Cancelled orders show text only, with no progress segments.
            builder.setStyle(SegmentedProgressStyleFactory.build(context, state, theme))
        }

        // Short critical text and sub text show the ETA for ongoing deliveries
        if (state.isOngoing && serviceMode == "DELIVERY" && etaMinutes != null) {
            // The subtext is the label, a space, then the ETA. With no ETA_SHORT message it starts
            // with a space.
            val etaShortText = LiveUpdateTimeFormatter.formatEtaMinutes(etaMinutes)
            val etaLabel = messages[LiveUpdateConstants.MessageKeys.ETA_SHORT] ?: ""
            builder.setShortCriticalText(etaShortText)
            builder.setSubText("$etaLabel $etaShortText")
        }

        // Terminal state: auto-dismiss after 15 minutes
        if (!state.isOngoing) {
            // A terminal notification disappears after 900,000 ms or when tapped.
            builder.setTimeoutAfter(LiveUpdateConstants.Defaults.TIMEOUT_AFTER_MS)
            builder.setAutoCancel(true)
        }

        // Swipe-to-dismiss
        val deleteIntent = Intent(context, LiveUpdateDismissReceiver::class.java).apply {
            putExtra(LiveUpdateConstants.ORDER_ID, orderId)
        }
        // Request code notifId gives each order its own PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes the order_id extra, and FLAG_IMMUTABLE is required from API 31.
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(
                context,
                notifId,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        notificationManager.notify(notifId, builder.build())
    }

    private fun cancelNotification(orderId: String) {
        notificationManager.cancel(notificationIdFor(orderId))
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left untouched, keeping any changes the user made to it.
            val existing = notificationManager.getNotificationChannel(CHANNEL_ID)
            if (existing == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    LiveUpdateConstants.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = LiveUpdateConstants.CHANNEL_DESCRIPTION
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Updates an order's notification from a Braze push, reusing stored context
     * (locale, serviceMode, orderNumber) from the original startOrUpdate() call.
     */
    fun updateFromBraze(activityId: String, status: String, etaMinutes: Int?, driverPin: String?) {
        if (LiveUpdateStore.isDismissed(context, activityId)) return

        // Order must be previously started (exists in store)
        val createdAt = LiveUpdateStore.getCreatedAt(context, activityId)
        // createdAt is only written by startOrUpdate, so pushes for orders never started here are
        // dropped.
        if (createdAt.isNullOrBlank()) return

        // Persist updated Braze data for rehydration
        LiveUpdateStore.saveLastStatus(context, activityId, status)
        LiveUpdateStore.saveEtaMinutes(context, activityId, etaMinutes)
        LiveUpdateStore.saveDriverPin(context, activityId, driverPin)

        val messages = LiveUpdateStore.getMessages(context, activityId)
        val rtl = LiveUpdateStore.getRtl(context, activityId)
        val brand = LiveUpdateStore.getBrand(context, activityId)
        val orderNumber = LiveUpdateStore.getOrderNumber(context, activityId)
        val serviceModeStored = LiveUpdateStore.getServiceMode(context, activityId)
        val mode = ServiceMode.from(serviceModeStored)
        val state = OrderState.from(status, mode)

        notify(activityId, brand, state, etaMinutes, createdAt, driverPin, orderNumber, mode?.name, messages, rtl)
    }

    private fun notificationIdFor(orderId: String): Int {
        val hash = orderId.hashCode()
        // abs(Int.MIN_VALUE) overflows back to MIN_VALUE, so it is mapped to 0 and IDs stay in
        // 0..Int.MAX_VALUE. Hashes -5 and 5 both give ID 5, so colliding orders share a
        // notification.
        return if (hash == Int.MIN_VALUE) 0 else abs(hash)
    }
}
