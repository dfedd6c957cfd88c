/*
 * Vertical layout of a label, then a row holding the input beside a clear button, then an error
 * text that stays hidden until setCustomError shows one. The input is public as inputMenu, and
 * inputText reads and writes its text as a String. The other setters pass content descriptions,
 * the hint, the input type and text watchers through to the child views.
 */
package com.dorrifen.menuwhite.views.molecules.input

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import com.dorrifen.menuwhite.views.elements.inputfields.MenuInput
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView

/**
 * A label, an input with a clear button, and an error text under it.
 */
class DefaultInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val infoText = MenuTextView(context)
    val inputMenu = MenuInput(context)
    private val clearButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        // Clearing through setText also notifies any watchers added with addOnTextChangeListener.
        setOnClickListener { inputMenu.setText("") }
    }
    private val errorText = MenuTextView(context).apply { visibility = GONE }

    var inputText: String
        get() = inputMenu.text.toString()
        set(value) = inputMenu.setText(value)

    init {
        orientation = VERTICAL
        addView(infoText)
        addView(LinearLayout(context).apply {
            // Width 0 with weight 1 lets the input take all the width the clear button leaves.
            addView(inputMenu, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(clearButton)
        })
        addView(errorText)
    }

    fun setHintText(text: String?) {
        infoText.text = text
        // The same text serves as the label above and as the hint inside the empty input.
        inputMenu.hint = text
    }

    fun setInputType(type: Int) {
        inputMenu.inputType = type
    }

    fun setInputContentDescription(text: String?) {
        inputMenu.contentDescription = text
    }

    fun setInputInfoContentDescription(text: String?) {
        infoText.contentDescription = text
    }

    fun setErrorTextContentDescription(text: String?) {
        errorText.contentDescription = text
    }

    fun setContentDescriptionForEditTextIcon(text: String?) {
        clearButton.contentDescription = text
    }

    fun addOnTextChangeListener(watcher: TextWatcher) {
        // Watchers accumulate: each call adds another, and none are removed here.
        inputMenu.addTextChangedListener(watcher)
    }

    /**
     * Shows [error] under the input; null hides it.
     */
    fun setCustomError(error: String?) {
        errorText.text = error
        // Only null hides the text; any non-null string makes it visible.
        errorText.visibility = if (error == null) GONE else VISIBLE
    }
}
