package com.dorrifen.sdk.modules.modulesmodels.comresponses

import com.google.gson.annotations.SerializedName

/**
 * Answer to a phone number update: the number as the backend keeps it, and whether it sent a code
 * to verify it (otherwise the number was updated directly).
 */
data class PhoneNumberResponse(
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("code_sent") val codeSent: Boolean
)
