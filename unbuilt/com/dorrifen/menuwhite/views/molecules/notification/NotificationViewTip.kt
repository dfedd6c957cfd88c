/*
 * Builds a tip notification by inflating its layout into this LinearLayout. It gives the body text
 * a light font colour and puts a rounded, dark-coloured background on the item layout. All views
 * are bound in init, so the text and content description setters work right after construction.
 */
package com.dorrifen.menuwhite.views.molecules.notification

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.utils.Utils
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView

class NotificationViewTip(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Assigned by initViews during init, so every method after the constructor sees them set.
     */
    private lateinit var notificationItemLayout: LinearLayout
    private lateinit var notificationTextBody: MenuTextView

    init {
        initViews()
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        // Passing this as root attaches the inflated views as children of this layout.
        val view = layoutInflater.inflate(R.layout.tip_notification_view, this)

        notificationItemLayout = view.findViewById(R.id.layout_notification_item)
        notificationTextBody = view.findViewById(R.id.notification_text_body)
        notificationTextBody.setTextColor(ResourceManager.getLightFontColor(context))
        // The getter builds a new drawable on each read.
        notificationItemLayout.background = backgroundRoundedDrawable
    }

    /**
     * method creates drawable
     *
     * @return drawable of rounded rectangle
     */
    private val backgroundRoundedDrawable: Drawable
        get() {
            val redDrawable = GradientDrawable()
            redDrawable.shape = GradientDrawable.RECTANGLE

            // The 8 dp corner radius is converted to pixels for the current context.
            redDrawable.cornerRadius = Utils.convertDpToPx(this.context, 8.0f)
            redDrawable.setColor(ResourceManager.getSystemInfoDarkColor(context))

            return redDrawable
        }

    fun setNotificationBodyText(notificationBodyText: String?) {
        notificationTextBody.text = notificationBodyText
    }

    fun setTitleContentDescription(contentDescription: String?) {
        // The description goes on the body text view, not on the whole layout.
        notificationTextBody.contentDescription = contentDescription
    }


}
