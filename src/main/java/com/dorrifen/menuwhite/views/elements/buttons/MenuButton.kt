/*
 * A button whose setTitle sets its text; a null title leaves it showing no text.
 */
package com.dorrifen.menuwhite.views.elements.buttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class MenuButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    fun setTitle(title: String?) {
        text = title
    }
}
