/*
 * Image view that falls back to a placeholder drawable when no image is given.
 */
package com.dorrifen.menuwhite.views.elements.imageview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class MenuImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /**
     * Shows [image], or [placeholder] when there is none.
     */
    fun setImage(image: Drawable?, placeholder: Drawable?) {
        // With both null the view shows no image.
        setImageDrawable(image ?: placeholder)
    }
}
