package com.dorrifen.menuwhite.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.dorrifen.menuwhite.R

/**
 * The app's own illustrations, shown where the brand has none.
 */
object DrawablesUtil {
    @JvmStatic
    fun getIllustrationReferralInstructions(context: Context?) =
        context?.let { ContextCompat.getDrawable(it, R.drawable.illustration_referral_instructions) }
}
