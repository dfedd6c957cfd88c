package com.dorrifen.menuwhite.coordinators

import android.content.Intent

/**
 * Navigation of the activity that hosts a screen.
 */
interface Coordinator {
    fun setToolbarDividerVisibility(visibility: Int)
    fun goToVerifyPhoneEnterCode(phone: String)
    fun finishActivity()
    fun finishActivity(resultCode: Int, data: Intent?)
}
