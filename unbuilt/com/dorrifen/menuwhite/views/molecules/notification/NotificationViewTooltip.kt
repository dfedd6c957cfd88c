/*
 * Builds a tooltip notification from an inflated layout. It has body text, a link-style button and
 * an arrow image. The arrow and the wrapper's rounded background share the same accent colour, so
 * they read as one bubble. Clicks follow two paths: the link button has its own listener, and a
 * listener set on the view is also applied to the inner item layout.
 */
package com.dorrifen.menuwhite.views.molecules.notification

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.utils.Utils
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView

class NotificationViewTooltip(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var notificationItemLayout: LinearLayout
    private lateinit var notificationTextBody: MenuTextView
    /**
     * The lateinit views are assigned in init through initViews.
     */
    private lateinit var notificationLinkButton: MenuTextView

    init {
        initViews()
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.notification_tooltip_view, this)

        notificationItemLayout = view.findViewById(R.id.layout_notification_item)
        // The wrapper, not the item layout, receives the rounded background.
        val layout = view.findViewById<LinearLayout>(R.id.notification_wraper)
        notificationTextBody = view.findViewById(R.id.notification_text_body)
        notificationLinkButton = view.findViewById(R.id.link_button_notification_link)
        notificationTextBody.setTextColor(ResourceManager.getLightFontColor(context))

        val arrowImageView = view.findViewById<ImageView>(R.id.tooltip_arrow)
        val drawable = AppCompatResources.getDrawable(view.context, R.drawable.tooltip_arrow)
        // If the drawable cannot be loaded, the arrow keeps whatever background the layout gives
        // it.
        if (drawable != null) {
            DrawableCompat.wrap(drawable)
            // Tinted with the same accent colour as the wrapper so the arrow matches the bubble.
            DrawableCompat.setTint(drawable, ResourceManager.getAccentDefault(context))
            arrowImageView.background = drawable
        }

        // The getter returns a new rounded drawable each time it is read.
        layout.background = gradientDrawable
    }

    /**
     * method creates drawable
     *
     * @return drawable of rounded rectangle
     */
    private val gradientDrawable: Drawable
        get() {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.shape = GradientDrawable.RECTANGLE

            gradientDrawable.cornerRadius = Utils.convertDpToPx(this.context, 8.0f)
            gradientDrawable.setColor(ResourceManager.getAccentDefault(context))

            return gradientDrawable
        }

    fun setNotificationBodyText(notificationBodyText: String?) {
        notificationTextBody.text = notificationBodyText
    }

    fun setTitleContentDescription(contentDescription: String?) {
        notificationTextBody.contentDescription = contentDescription
    }

    fun setOnButtonClickListener(onButtonClickListener: OnClickListener?) {
        // Only the link button gets this listener; taps elsewhere go to the listener from
        // setOnClickListener.
        notificationLinkButton.setOnClickListener(onButtonClickListener)
    }

    fun setButtonLinkText(buttonClickText: String?) {
        notificationLinkButton.text = buttonClickText
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        // The inner layout gets the listener too, so taps on it run the same listener; passing
        // null clears the listener on both.
        notificationItemLayout.setOnClickListener(listener)
    }
}
