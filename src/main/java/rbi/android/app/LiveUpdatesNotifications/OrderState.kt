/*
 * Maps raw order status strings onto five display states, each carrying a progress percentage and
 * whether the order is still ongoing.
 */
package rbi.android.app.LiveUpdatesNotifications

enum class OrderState(
    val progress: Int,
    val isOngoing: Boolean
) {
    ORDER_CONFIRMED(0, true),
    ORDER_PREPARING(33, true),
    OUT_FOR_DELIVERY(66, true),
    DELIVERED(100, false),
    /**
     * CANCELLED shares progress 0 with ORDER_CONFIRMED; only isOngoing tells them apart.
     */
    CANCELLED(0, false);

    companion object {
        fun from(value: String?, mode: ServiceMode?): OrderState {
            // PICKUP statuses use the first table; any other mode, null included, uses the
            // delivery table, and an unknown or null status falls back to ORDER_CONFIRMED in both.
            // For example "PREPARED" with PICKUP gives OUT_FOR_DELIVERY.
            return if (mode == ServiceMode.PICKUP) {
                when (value) {
                    "CREATED" -> ORDER_CONFIRMED
                    "COMMITTED" -> ORDER_CONFIRMED
                    "PREPARING" -> ORDER_PREPARING
                    "PREPARED" -> OUT_FOR_DELIVERY
                    "DONE" -> DELIVERED
                    "CANCELED" -> CANCELLED
                    else -> ORDER_CONFIRMED
                }
            } else {
                when (value) {
                    "DRIVER_ASSIGNED" -> ORDER_CONFIRMED
                    "DRIVER_STARTING" -> ORDER_CONFIRMED
                    "DRIVER_AT_STORE" -> ORDER_PREPARING
                    "ORDER_PICKED_UP" -> OUT_FOR_DELIVERY
                    "DRIVER_AT_CUSTOMER" -> OUT_FOR_DELIVERY
                    "ORDER_DROPPED_OFF" -> DELIVERED
                    "ORDER_ERROR" -> CANCELLED
                    "ORDER_ABANDONED" -> CANCELLED
                    "ORDER_CANCELLED" -> CANCELLED
                    "DRIVER_UNASSIGNED" -> ORDER_CONFIRMED
                    "ORDER_CREATED" -> ORDER_CONFIRMED
                    else -> ORDER_CONFIRMED
                }
            }
        }
    }
}
