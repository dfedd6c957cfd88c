/*
 * Edit text with a setter for its maximum length.
 */
package com.dorrifen.menuwhite.views.elements.inputfields

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MenuInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun setMaxLength(length: Int) {
        // Replaces every existing input filter, including one set from XML attributes.
        filters = arrayOf(InputFilter.LengthFilter(length))
    }
}
