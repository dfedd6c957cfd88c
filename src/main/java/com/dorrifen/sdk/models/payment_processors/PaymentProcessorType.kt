package com.dorrifen.sdk.models.payment_processors

/**
 * Payment processors a restaurant can offer.
 */
enum class PaymentProcessorType {
    AURUS,
    GIFT_CARD
}
