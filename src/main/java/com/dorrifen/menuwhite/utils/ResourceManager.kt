/*
 * Resolves the app's theme colour resources to colour ints for code that styles views at runtime.
 */
package com.dorrifen.menuwhite.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.dorrifen.menuwhite.R

/**
 * The theme's colours.
 */
object ResourceManager {
    /**
     * Each getter requires a non-null context; the !! throws a NullPointerException on null.
     */
    @JvmStatic
    fun getBackgroundDefault(context: Context?) = ContextCompat.getColor(context!!, R.color.dorrifen_background_default)

    @JvmStatic
    fun getFontDefaultColor(context: Context?) = ContextCompat.getColor(context!!, R.color.dorrifen_font_default)

    @JvmStatic
    fun getFontDefaultColor60(context: Context?) = ContextCompat.getColor(context!!, R.color.dorrifen_font_default_60)

    @JvmStatic
    fun getSystemSuccess(context: Context?) = ContextCompat.getColor(context!!, R.color.dorrifen_system_success)
}
