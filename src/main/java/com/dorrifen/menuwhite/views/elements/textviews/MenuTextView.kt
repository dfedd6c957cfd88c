/*
 * Text view that switches between two preset looks, with the size given in scaled pixels and a
 * weight.
 */
package com.dorrifen.menuwhite.views.elements.textviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

class MenuTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * Style 0 is a bold title; any other is body text.
     */
    fun setTextViewStyle(style: Int) {
        // e.g. style 0 gives 24sp bold, while style 16 gives 16sp normal weight.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (style == 0) 24f else 16f)
        setTypeface(null, if (style == 0) Typeface.BOLD else Typeface.NORMAL)
    }
}
