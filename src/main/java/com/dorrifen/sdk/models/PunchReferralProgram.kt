package com.dorrifen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Contains information regarding the punch referral program
 *
 * @param hasReferralProgram If the punch program has a referral program.
 * @param isEnabled If is the referral program enabled.
 * @param sendReferralCodeOnRegistration If the referral code should be sent on registration
 */
data class PunchReferralProgram(
    @SerializedName("has_referral_program") val hasReferralProgram: Boolean,
    @SerializedName("is_enabled") val isEnabled: Boolean,
    @SerializedName("send_referral_code_on_registration") val sendReferralCodeOnRegistration: Boolean
)
