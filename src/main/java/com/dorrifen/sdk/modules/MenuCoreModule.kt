package com.dorrifen.sdk.modules

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.dorrifen.sdk.models.payment_processors.PaymentProcessorType
import com.dorrifen.sdk.modules.modulesmodels.comresponses.PhoneNumberResponse
import com.dorrifen.sdk.modules.volley.comrequests.GsonRequest
import com.dorrifen.sdk.resources.StringResourceManager
import com.google.gson.JsonObject

/**
 * The ordering backend's client and the restaurant's settings. The backend's address is the app's
 * string "dorrifen_base_url".
 */
class MenuCoreModule private constructor() {
    /** Whether the restaurant's loyalty program is a punch card one. */
    var punchLoyaltyProgram = false
    /** Payment processors the restaurant offers. */
    val paymentProcessors = mutableSetOf<PaymentProcessorType>()

    private val queue by lazy { RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() } }

    private val baseUrl get() = StringResourceManager.get().getString("dorrifen_base_url")

    fun isPunchLoyaltyProgram() = punchLoyaltyProgram

    fun isPaymentProcessorAvailable(type: PaymentProcessorType) = type in paymentProcessors

    /**
     * Sends the user's new phone number; with [verify] the backend sends a code to it, otherwise
     * it updates the number directly.
     */
    fun updatePhoneNumber(phone: String, verify: Boolean,
                          onSuccess: (PhoneNumberResponse) -> Unit, onError: (VolleyError) -> Unit) {
        queue.add(GsonRequest(Request.Method.PUT, baseUrl + "user/phone", PhoneNumberResponse::class.java,
            mapOf("phone_number" to phone, "verify" to verify), { onSuccess(it) }, { onError(it) }))
    }

    /**
     * Ends the session on the backend: [onLogout] when it has ended, then [onComplete] in any case.
     */
    fun logout(onLogout: () -> Unit, onComplete: () -> Unit) {
        queue.add(GsonRequest(Request.Method.POST, baseUrl + "logout", JsonObject::class.java, null,
            { onLogout(); onComplete() }, { onComplete() }))
    }

    companion object {
        private val instance = MenuCoreModule()

        @JvmStatic
        fun get() = instance
    }
}
