/*
 * Builds a live-update notification's title and subtitle from the order state, the service mode
 * string and a map of localized messages, picking message keys per state. Titles exist only for
 * "PICKUP" and "DELIVERY"; any other mode gives an empty title, and a missing message also yields
 * an empty string.
 */
package rbi.android.app.LiveUpdatesNotifications

object LiveUpdateTextProvider {
    fun title(
        state: OrderState,
        serviceMode: String?,
        messages: Map<String, String>
    ): String {
        return when (serviceMode) {
            "PICKUP" -> pickupTitle(state, messages)
            "DELIVERY" -> deliveryTitle(state, messages)
            else -> ""
        }
    }

    private fun deliveryTitle(
        state: OrderState,
        messages: Map<String, String>
    ): String {
        return when (state) {
            OrderState.ORDER_CONFIRMED -> messages["orderConfirmedShort"]
            OrderState.ORDER_PREPARING -> messages["orderPreparingShort"]
            OrderState.OUT_FOR_DELIVERY -> messages["orderWayShort"]
            OrderState.DELIVERED -> messages["orderDeliveredShort"]
            OrderState.CANCELLED -> messages["orderCancelLabel"]
        } ?: ""
    }

    /**
     * Same states as deliveryTitle but with pickup wording; OUT_FOR_DELIVERY here shows the
     * order-ready message.
     */
    private fun pickupTitle(
        state: OrderState,
        messages: Map<String, String>
    ): String {
        return when (state) {
            OrderState.ORDER_CONFIRMED -> messages["orderConfirmedShort"]
            OrderState.ORDER_PREPARING -> messages["orderWillBeReadySoon"]
            OrderState.OUT_FOR_DELIVERY -> messages["orderIsReady"]
            OrderState.DELIVERED -> messages["orderCompleted"]
            OrderState.CANCELLED -> messages["orderCancelLabel"]
        } ?: ""
    }

    fun subtitle(
        state: OrderState,
        createdAt: String?,
        driverPin: String?,
        orderNumber: String?,
        serviceMode: String?,
        messages: Map<String, String>
    ): String? {
        // Delivered and cancelled orders return their label at once, so the pin or order number
        // line is never added for them.
        val messageLabel: String? = when (state) {
            OrderState.DELIVERED -> {
                return if (serviceMode == "DELIVERY") messages["orderTimeShort"]
                else messages["orderPicked"]
            }

            OrderState.CANCELLED -> {
                return messages["orderCancelled"]
            }

            else -> {
                // For other states the creation time is formatted and substituted for "{time}"; an
                // unparseable time leaves an empty string in its place.
                val time = LiveUpdateTimeFormatter.formatIsoTime(createdAt)
                messages["orderPlacedAt"]?.replace("{time}", time)
            }
        }

        return if (serviceMode == "DELIVERY") {
            if (!driverPin.isNullOrEmpty())
                // Two lines: "<driverPinShort> - <pin>", then the status label; a missing message
                // is left out.
                listOfNotNull(messages["driverPinShort"], driverPin).joinToString(" - ") + messageLabel?.let { "\n$it" }.orEmpty()
            else
                messageLabel
        } else {
            // For any mode other than DELIVERY, e.g. label "Order", number "42" and status "Placed
            // at 10:05 AM" give "Order - 42\nPlaced at 10:05 AM".
            if (!orderNumber.isNullOrEmpty())
                listOfNotNull(messages["orderNumberLabel"], orderNumber).joinToString(" - ") + messageLabel?.let { "\n$it" }.orEmpty()
            else
                messageLabel
        }
    }
}
