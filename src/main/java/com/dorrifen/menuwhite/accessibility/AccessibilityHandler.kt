/*
 * One shared AccessibilityHandler exposes a Callback whose properties and functions each look up a
 * content-description string by key through StringResourceManager. The lookup runs on every read,
 * so StringResourceManager.init must have run first, and a key with no matching string resource
 * comes back as the key itself.
 */
package com.dorrifen.menuwhite.accessibility

import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Content descriptions of the screens, from the app's strings.
 */
class AccessibilityHandler private constructor() {
    val callback = Callback()

    class Callback {
        private fun text(key: String) = StringResourceManager.get().getString(key)

        // A getter, not a stored value: each read repeats the lookup.
        val phoneUpdateHeadingCell get() = text("a11y_phone_update_heading")
        val phoneUpdateHeadingTitle get() = text("a11y_phone_update_title")
        val phoneUpdateInputField get() = text("a11y_phone_update_input")
        val phoneUpdateTopLabel get() = text("a11y_phone_update_top_label")
        val phoneUpdateBottomLabel get() = text("a11y_phone_update_bottom_label")
        val phoneUpdateClearButton get() = text("a11y_phone_update_clear")
        val phoneUpdateSaveButton get() = text("a11y_phone_update_save")
        val verifyPhoneLogoutButtonCell get() = text("a11y_verify_phone_logout")
        fun getTipsAmountInput() = text("a11y_tips_amount_input")
        fun getTipsApplyButton() = text("a11y_tips_apply")
    }

    companion object {
        private val instance = AccessibilityHandler()

        @JvmStatic
        fun get() = instance
    }
}
