/*
 * Stacks a bold title, a body-text description and a divider vertically, all built in code.
 * Setters fill the texts, the title's content description and the divider's height.
 */
package com.dorrifen.menuwhite.views.molecules.headingviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView

/**
 * A title, a description and a divider under them.
 */
class DefaultHeadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val title = MenuTextView(context).apply { setTextViewStyle(0) }
    private val description = MenuTextView(context).apply { setTextViewStyle(16) }
    /**
     * The colour comes from ResourceManager, which needs a non-null context.
     */
    private val divider = View(context).apply { setBackgroundColor(ResourceManager.getFontDefaultColor60(context)) }

    init {
        orientation = VERTICAL
        addView(title)
        addView(description)
        // The divider starts at zero height until setDividerStyle sizes it.
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 0))
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setDescription(text: String?) {
        description.text = text
    }

    fun setTitleContentDescription(text: String?) {
        title.contentDescription = text
    }

    /**
     * The divider's thickness in dp; 0 hides it.
     */
    fun setDividerStyle(style: Int) {
        // Converts dp to pixels and truncates, e.g. style 1 at density 2.75 gives 2 px.
        divider.layoutParams.height = (style * resources.displayMetrics.density).toInt()
        divider.visibility = if (style == 0) GONE else VISIBLE
    }
}
