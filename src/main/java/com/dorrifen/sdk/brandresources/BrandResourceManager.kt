package com.dorrifen.sdk.brandresources

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The brand's own images, by name: a drawable resource "brand_<name>", or null when the brand has none.
 */
class BrandResourceManager private constructor() {

    @SuppressLint("DiscouragedApi")
    fun getAsset(context: Context?, name: String): Drawable? {
        context ?: return null
        val id = context.resources.getIdentifier("brand_$name", "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    companion object {
        private val instance = BrandResourceManager()

        @JvmStatic
        fun get() = instance
    }
}
