/*
 * Implements the MenuLoyalty contract by combining a cached Loyalty object, customer account data
 * from CustomerModule and network calls through CommModule. The cached loyalty is filled by
 * getLoyaltiesForBrand or setLoyalty. Until then, the configuration getters that read it fall back
 * to false, zero, an empty string or the LIST tier type. Referral flags are plain in-memory state,
 * written and read through their accessors. Reward discounts go through callDiscountsApi, which
 * picks the endpoint by the request's type id; for a logged-in customer the token is checked
 * first.
 */
package com.dorrifen.sdk.modules

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dorrifen.sdk.models.CustomerAccountLoyalty
import com.dorrifen.sdk.models.Discount
import com.dorrifen.sdk.models.DiscountType
import com.dorrifen.sdk.models.Loyalty
import com.dorrifen.sdk.models.ProgramType
import com.dorrifen.sdk.modules.loyalty.MenuLoyalty
import com.dorrifen.sdk.modules.modulescallbacks.customercallbacks.TokenValidationCallback
import com.dorrifen.sdk.modules.modulesmodels.comrequestbodies.DiscountRequestBody
import com.dorrifen.sdk.modules.modulesmodels.comrequestbodies.PromotionRequestBody
import com.dorrifen.sdk.modules.modulesmodels.comresponses.AddPromotionResponse
import com.dorrifen.sdk.modules.modulesmodels.comresponses.RewardResponse
import com.dorrifen.sdk.modules.modulesmodels.comresponses.RewardTiersResponse

internal class MenuLoyaltyModule(val context: Context) : MenuLoyalty {

    private val commModule = CommModule.getInstance(context)
    private val customerModule = CustomerModule.getInstance(context)
    private val orderModule  = OrderModule(context)
    /**
     * Stays null until getLoyaltiesForBrand succeeds or setLoyalty is called; hasLoyalty and the
     * loyalty-backed getters depend on it.
     */
    private var loyalty: Loyalty? = null
    /**
     * The referral flags start false and change only through their setters; nothing in this class
     * loads them from the server.
     */
    private var referralsExists: Boolean = false
    private var referralsEnabled: Boolean = false
    private var sendReferralCodeOnRegistration: Boolean = false

    fun getLoyalty(): Loyalty? = loyalty

    fun setLoyalty(loyalty: Loyalty) {
        this.loyalty = loyalty
    }

    override fun getCustomerAccountLoyalty(): CustomerAccountLoyalty? =
        customerModule.getCustomerAccountLoyalty()

    /**
     * Falls back to 0 when no account loyalty is available, so a missing account and an empty
     * balance look the same to callers.
     */
    override fun getPointsBalance(): Int = getCustomerAccountLoyalty()?.getPointBalance() ?: 0

    /**
     * These getters, along with getScannerCodeType and getPointsConversionThreshold, return fixed
     * values and do not consult the cached loyalty.
     */
    override fun getProgramType(): ProgramType? = null
    override fun getCurrencyWillEarned(): Double = 0.0
    override fun getBaseRedeemableName(): String = ""
    override fun getBaseRedeemableImageUrl(): String = ""
    override fun isAllowForKiosk(): Boolean = loyalty?.allowForKiosk() ?: false
    override fun isAllowForPos(): Boolean = loyalty?.allowForPos() ?: false
    override fun getScannerCodeType(): String = ""
    /**
     * Uses the same source as showRewardTiers, so both return the same answer.
     */
    override fun isRewardTierEnabled(): Boolean = loyalty?.getShowRewardTiers() ?: false
    override fun getPointsLimit(): Int = loyalty?.getPointLimit() ?: 0
    /**
     * Delegates straight to CustomerModule; the cached loyalty is neither checked nor updated.
     */
    override fun getRewardTiers(
        responseListener: Response.Listener<RewardTiersResponse>,
        errorListener: Response.ErrorListener
    ) = customerModule.getRewardTiersRequest(responseListener, errorListener)
    override fun getCardCodeType(): String = loyalty?.getCardCodeType() ?: ""
    override fun getFaqLink(): String = loyalty?.getFaqLink() ?: ""
    override fun getTosLink(): String = loyalty?.getTosLink() ?: ""
    override fun showRewardTiers() = loyalty?.getShowRewardTiers() ?: false
    /**
     * Without a cached loyalty, the tier layout defaults to LIST.
     */
    override fun getRewardTiersTypes() = loyalty?.getRewardTiersTypes() ?: Loyalty.LoyaltyRewardTierType.LIST
    override fun isHighlightLastRewardTier(): Boolean = loyalty?.isHighlightLastRewardTier() ?: false
    override fun getPointsConversionThreshold(): Long = 0L

    override fun getReferralsEnabled(): Boolean = referralsEnabled
    override fun setReferralsEnabled(referralsEnabled: Boolean) { this.referralsEnabled = referralsEnabled }
    override fun getReferralsExists(): Boolean = referralsExists
    override fun setReferralsExists(referralsExists: Boolean) { this.referralsExists = referralsExists }
    override fun getSendReferralCodeOnRegistration(): Boolean  = sendReferralCodeOnRegistration
    override fun setSendReferralCodeOnRegistration(sendReferralCodeOnRegistration: Boolean) { this.sendReferralCodeOnRegistration = sendReferralCodeOnRegistration }

    override fun getLoyaltiesForBrand(
        brandId: Long,
        loyaltyId: Int?,
        responseListener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        // Both the current brand's loyalty id and the passed loyaltyId must be non-null. Otherwise
        // the method returns without calling either listener. The brandId parameter is not part of
        // this check.
        if (MenuCoreModule.get().getBrand().getLoyaltyId() != null && loyaltyId != null) {

            commModule.getLoyaltyForBrand(brandId, loyaltyId, { loyaltyWithLoyaltyStatus ->
                setLoyalty(loyaltyWithLoyaltyStatus.getLoyalty())
                responseListener.onResponse(loyaltyWithLoyaltyStatus)
            }, errorListener)
        }
    }

    override fun hasLoyalty(): Boolean = loyalty != null

    override fun getListOfCouponDiscounts(): List<Discount> {
        TODO("Not yet implemented")
    }

    override fun getListOfRewardDiscounts(
        responseListener: Response.Listener<RewardResponse>,
        errorListener: Response.ErrorListener
    ) {
        // Logged-in customers get a token check first; guests go straight to the discounts call
        // with the same REWARD request body.
        if (customerModule.isLoggedIn()) {
            checkCustomerTokenPreDiscountApiCall(DiscountRequestBody(DiscountType.REWARD.toInt()), { response ->
                val rewardResponse: RewardResponse = response as RewardResponse
                responseListener.onResponse(rewardResponse)
            }, errorListener)
        } else {
            callDiscountsApi(DiscountRequestBody(DiscountType.REWARD.toInt()), { response ->
                responseListener.onResponse(response as RewardResponse)
            }, errorListener)
        }
    }

    override fun getListOfPromotionDiscounts(): List<Discount> {
        TODO("Not yet implemented")
    }

    override fun applyCoupon(
        loyaltyCode: String,
        responseListener: Response.Listener<AddPromotionResponse>,
        errorListener: Response.ErrorListener
    ) {
        // Posts the code as a promotion with no login or token check.
        commModule.postPromotion(PromotionRequestBody(loyaltyCode), responseListener, errorListener)
    }

    // region Private Methods

    /**
     * Validates the customer token before calling the discounts endpoint
     */
    private fun checkCustomerTokenPreDiscountApiCall(
        discountRequestBody: DiscountRequestBody,
        responseCallback: Response.Listener<Any>,
        errorListener: Response.ErrorListener?
    ) {
        // checkToken reports through the callback, and only the valid branch goes on to the
        // discounts call.
        CustomerModule.getInstance(context)
            .checkToken(object : TokenValidationCallback {
                override fun tokenValidationValid() {
                    callDiscountsApi(discountRequestBody, { response ->
                        responseCallback.onResponse(response)
                    }, errorListener)
                }

                override fun tokenValidationError(error: VolleyError) {
                    // A token failure goes to the error listener, if one was given, and no
                    // discount request is made.
                    errorListener?.onErrorResponse(error)
                }
            })
    }

    /**
     * Method to call correct discount endpoint
     */
    private fun callDiscountsApi(
        body: DiscountRequestBody,
        responseListener: Response.Listener<Any>,
        errorListener: Response.ErrorListener?
    ) {
        // The type id picks the endpoint. For example, a body built with
        // DiscountType.REWARD.toInt() sets isReward and is posted to postRewardDiscounts.
        val isCoupon: Boolean = body.getTypeId() == DiscountType.COUPON.toInt()
        val isReward: Boolean = body.getTypeId() == DiscountType.REWARD.toInt()
        val isPromotion: Boolean = body.getTypeId() == DiscountType.PROMOTION.toInt()

        // A type id that matches none of the three types sends no request and calls neither
        // listener.
        if (isCoupon) {
            CommModule
                .getInstance(context)
                .postCouponDiscounts(body, { response ->
                    responseListener.onResponse(response)
                }, errorListener)
        } else if (isReward) {
            CommModule
                .getInstance(context)
                .postRewardDiscounts(body, { response ->
                    responseListener.onResponse(response)
                }, errorListener)
        } else if (isPromotion) {
            CommModule
                .getInstance(context)
                .postPromotionDiscounts(body, { response ->
                    responseListener.onResponse(response)
                }, errorListener)
        }
    }
    // endregion
}
