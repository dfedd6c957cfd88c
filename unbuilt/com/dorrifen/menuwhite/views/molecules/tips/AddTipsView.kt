/*
 * A tip picker view that inflates add_tips_section and offers three percentage options from a
 * property list, plus an "Other" option for a custom amount. handleTipsData fills the percentage
 * labels and stores the list and the view model. After that, tapping a percentage restyles the row
 * through handleSelectedDefaultSection and sends that option's value to the view model, while
 * setSelectedTips applies a custom amount. The otherTipsAmountSelected flag is set on each
 * selection path and passed with every view model call. handleTipsSize runs after each restyle and
 * rebalances the row's layout weights to fit the length of the Other label.
 */
package com.dorrifen.menuwhite.views.molecules.tips

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.accessibility.AccessibilityHandler
import com.dorrifen.menuwhite.utils.CurrencyUtils
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.viewmodels.OrderSummaryViewModel
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView
import com.dorrifen.sdk.models.OrderType
import com.dorrifen.sdk.models.Property
import com.dorrifen.sdk.modules.MenuCoreModule
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * All three constructors call init, so the child views and listeners are set up whether the view
 * is created from code or from XML.
 */
class AddTipsView : ConstraintLayout {
    constructor(context: Context?) : super(context!!) {
        init(context)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context!!, attrs) {
        init(context)
    }

    constructor(
        context: Context?, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(
        context!!, attrs, defStyleAttr
    ) {
        init(context)
    }

    private var percent10: MenuTextView? = null //first tip option
    private var percent15: MenuTextView? = null
    private var percent25: MenuTextView? = null
    private var checkIcon: ImageButton? = null
    private var otherContainer: RelativeLayout? = null
    private var priceTips: MenuTextView? = null //"Other" option label, shows the custom tip amount when one is set
    private var tipsWholeAmount: MenuTextView? =null
    private var propertyArrayList : ArrayList<Property>? = null
    private var tipsInfo : MenuTextView? = null

    private var otherTipsAmountSelected : Boolean = false

    private var orderViewModel : OrderSummaryViewModel? = null

    /**
     * Inflates the layout into this view and caches the child views. The click listeners read
     * propertyArrayList and orderViewModel only when tapped, so a tap before handleTipsData
     * restyles the row but notifies nothing.
     */
    fun init(context: Context?) {
        val vi = LayoutInflater.from(context)
        val view = vi.inflate(R.layout.add_tips_section, this, true)
        percent10 = view.findViewById(R.id.percent10)
        percent10?.setOnClickListener {
            handleSelectedDefaultSection(0)
            propertyArrayList?.let {
                // Destructuring takes the Property's first component, its value, from the entry
                // whose index matches this option's position.
                val (value) = it[0]
                orderViewModel?.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
            }
        }
        percent15 = view.findViewById(R.id.percent15)
        percent15?.setOnClickListener {
            handleSelectedDefaultSection(1)
            propertyArrayList?.let {
                val (value) = it[1]
                orderViewModel?.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
            }
        }
        percent25 = view.findViewById(R.id.percent25)
        percent25?.setOnClickListener {
            handleSelectedDefaultSection(2)
            propertyArrayList?.let {
                val (value) = it[2]
                orderViewModel?.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
            }
        }
        checkIcon = view.findViewById(R.id.checkIcon)
        otherContainer = view.findViewById(R.id.otherContainer)
        priceTips = view.findViewById(R.id.priceTips)
        // Tapping Other only restyles the row and sets the flag; no amount reaches the view model
        // here, as that happens through setSelectedTips.
        otherContainer?.setOnClickListener{
            handleSelectedDefaultSection(3)
        }
        tipsWholeAmount = view.findViewById(R.id.tipsWholeAmount)
        tipsWholeAmount?.contentDescription = AccessibilityHandler.get().callback.tipValue
        val titleTips= view.findViewById<MenuTextView>(R.id.text_view_title)
        titleTips.text = StringResourceManager.get().getString("add_tip")
        titleTips.contentDescription = AccessibilityHandler.get().callback.tipsTitle
        tipsInfo = view.findViewById(R.id.text_view_info)

        percent10?.contentDescription = AccessibilityHandler.get().callback.firstPercentageOption
        percent15?.contentDescription = AccessibilityHandler.get().callback.secondPercentageOption
        percent25?.contentDescription = AccessibilityHandler.get().callback.thirdPercentageOption
        priceTips?.contentDescription = AccessibilityHandler.get().callback.tipCustomOption
    }

    /**
     * Gives callers the same styling as tapping the Other container, and leaves the current label
     * text in place.
     */
    fun selectOtherOption(){
        handleSelectedDefaultSection(3)
    }

    /**
     * @param position:
     * ||  0 , or the first default [percent10]
     * ||  1 , or the second default [percent15]
     * ||  2 , or the third default [percent25]
     * ||  3 , or/and the other [priceTips] , which can be specified
     */
    private fun handleSelectedDefaultSection(position: Int) {
        // Each branch highlights one option with the orange background and light font, and resets
        // the other three to gray with the default font. handleTipsSize runs last in every branch,
        // after the Other label has its final text.
        when (position) {
            0 -> {
                otherTipsAmountSelected = false

                percent10?.setTextColor(ResourceManager.getLightFontColor(context))
                percent10?.setBackgroundResource(R.drawable.orange_tips_background)

                percent15?.setBackgroundResource(R.drawable.gray_tips_background)
                percent15?.setTextColor(ResourceManager.getFontDefaultColor(context))

                percent25?.setBackgroundResource(R.drawable.gray_tips_background)
                percent25?.setTextColor(ResourceManager.getFontDefaultColor(context))

                otherContainer?.setBackgroundResource(R.drawable.gray_tips_background)
                priceTips?.setTextColor(ResourceManager.getFontDefaultColor(context))
                checkIcon?.visibility = View.GONE
                //reset to default the "Other" option, in case it was used before, but now a percentage is selected, instead of that previously set custom value
                priceTips?.setText(R.string.other)
                handleTipsSize()
            }

            1 -> {
                otherTipsAmountSelected = false

                percent15?.setTextColor(ResourceManager.getLightFontColor(context))
                percent15?.setBackgroundResource(R.drawable.orange_tips_background)

                percent10?.setBackgroundResource(R.drawable.gray_tips_background)
                percent10?.setTextColor(ResourceManager.getFontDefaultColor(context))

                percent25?.setBackgroundResource(R.drawable.gray_tips_background)
                percent25?.setTextColor(ResourceManager.getFontDefaultColor(context))

                otherContainer?.setBackgroundResource(R.drawable.gray_tips_background)
                priceTips?.setTextColor(ResourceManager.getFontDefaultColor(context))
                checkIcon?.visibility = View.GONE

                priceTips?.setText(R.string.other)
                handleTipsSize()
            }

            2-> {
                otherTipsAmountSelected = false

                percent25?.setTextColor(ResourceManager.getLightFontColor(context))
                percent25?.setBackgroundResource(R.drawable.orange_tips_background)

                percent10?.setBackgroundResource(R.drawable.gray_tips_background)
                percent10?.setTextColor(ResourceManager.getFontDefaultColor(context))

                percent15?.setBackgroundResource(R.drawable.gray_tips_background)
                percent15?.setTextColor(ResourceManager.getFontDefaultColor(context))

                otherContainer?.setBackgroundResource(R.drawable.gray_tips_background)
                priceTips?.setTextColor(ResourceManager.getFontDefaultColor(context))
                checkIcon?.visibility = View.GONE

                priceTips?.setText(R.string.other)
                handleTipsSize()
            }

            // Unlike branches 0 to 2, the Other label is not reset, so a custom amount already
            // shown stays visible while Other is highlighted.
            3-> {
                otherTipsAmountSelected = true

                priceTips?.setTextColor(ResourceManager.getLightFontColor(context))
                otherContainer?.setBackgroundResource(R.drawable.orange_tips_background)
                checkIcon?.visibility = View.VISIBLE

                percent10?.setBackgroundResource(R.drawable.gray_tips_background)
                percent10?.setTextColor(ResourceManager.getFontDefaultColor(context))

                percent15?.setBackgroundResource(R.drawable.gray_tips_background)
                percent15?.setTextColor(ResourceManager.getFontDefaultColor(context))

                percent25?.setBackgroundResource(R.drawable.gray_tips_background)
                percent25?.setTextColor(ResourceManager.getFontDefaultColor(context))

                handleTipsSize()
            }
        }
    }

    /**
     * FOODSPOT and DELIVERY orders get the courier tooltip, and every other order type gets the
     * staff one. The accessibility description is the same in both branches.
     */
    fun handleInfoData(coreModule : MenuCoreModule){
        if (coreModule.currentOrderType.type == OrderType.Type.FOODSPOT || coreModule.currentOrderType.type == OrderType.Type.DELIVERY) {
            tipsInfo?.text = StringResourceManager.get().getString("tooltip_courier")
            tipsInfo?.contentDescription = AccessibilityHandler.get().callback.tipsDescription
        } else {
            tipsInfo?.text = StringResourceManager.get().getString("tooltip_staff")
            tipsInfo?.contentDescription = AccessibilityHandler.get().callback.tipsDescription
        }
    }

    /**
     * If the list is null or has fewer than three entries, nothing is stored, so the listeners
     * keep any earlier list and view model. Only the first three entries are read. If several are
     * marked default, each is highlighted and sent to the view model in turn, so the last default
     * among indices 0 to 2 stays highlighted.
     */
    fun handleTipsData(propertyArrayList: ArrayList<Property>?, orderViewModel: OrderSummaryViewModel) {
        // at least three tip options are needed
        if (propertyArrayList != null && propertyArrayList.size > 2) {
            this.orderViewModel = orderViewModel
            this.propertyArrayList = propertyArrayList

            //region first tip option, value represents the percentage
            propertyArrayList[0].let { (value, isDefault) ->
                percent10?.text = "$value %" //set the text from the list value
                // A default option is selected and sent at once. Its flag is false, because
                // handleSelectedDefaultSection has just cleared it.
                if (isDefault) {
                    handleSelectedDefaultSection(0)
                    orderViewModel.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
                }
            }
            //endregion first tip option

            //region second tip option, value represents the percentage
            propertyArrayList[1].let { (value, isDefault) ->
                percent15?.text = "$value %" //set the text from the list value
                if (isDefault) {
                    handleSelectedDefaultSection(1)
                    orderViewModel.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
                }
            }
            //endregion second tip option

            //region third tip option, value represents the percentage
            propertyArrayList[2].let { (value, isDefault) ->
                percent25?.text = "$value %" //set the text from the list value
                if (isDefault) {
                    handleSelectedDefaultSection(2)
                    orderViewModel.onTipSliderProgressChanged(value!!, otherTipsAmountSelected)
                }
            }
            //endregion third tip option
        }
    }

    /**
     * Shows the given text as is, with no formatting applied.
     */
    fun setTipsAmountData(amount: String?) {
        tipsWholeAmount?.text = amount
    }

    /**
     * Returns the total's text without its first character; for a six-character text it returns
     * the characters at indices 1 to 5.
     */
    fun getWholeTipAmount(): String {
        return tipsWholeAmount?.text!!.subSequence(1,tipsWholeAmount?.text!!.length).toString()
    }

    fun setSelectedTips(tipsAmount: String){
        // Empty input changes nothing. Otherwise the first character is dropped and the rest must
        // parse as a Double; for example, a five-character input parses the characters at indices
        // 1 to 4. The total uses the localized format without a space, and the label uses the
        // format with a space.
        if (!TextUtils.isEmpty(tipsAmount)) {
            tipsWholeAmount?.text = CurrencyUtils.getFormattedLocalizedCurrency(tipsAmount.substring(1).toDouble())
            otherTipsAmountSelected = true
            priceTips?.setTextColor(ResourceManager.getLightFontColor(context))
            otherContainer?.setBackgroundResource(R.drawable.orange_tips_background)
            percent10?.setBackgroundResource(R.drawable.gray_tips_background)
            percent15?.setBackgroundResource(R.drawable.gray_tips_background)
            percent25?.setBackgroundResource(R.drawable.gray_tips_background)
            // The label is formatted from the parsed value, the same amount as the total and the
            // view model get.
            priceTips?.text = CurrencyUtils.getFormattedLocalizedCurrencyWithSpace(tipsAmount.substring(1).toDouble())
            checkIcon?.visibility = View.VISIBLE
            // This call must come after the label update, so the weights follow the length of the
            // formatted amount rather than the previous label.
            handleTipsSize()
            // The view model gets the parsed amount with the flag true, as set a few lines above.
            orderViewModel?.onTipSliderProgressChanged(tipsAmount.substring(1).toDouble(), otherTipsAmountSelected)
        }

    }

    /**
     * When the Other label is longer than LENGHT (6) characters, Other gets weight 1.5 and each
     * percentage 0.83. That totals 3.99, close to the 4 of the equal case, so the row's overall
     * split barely changes. For example, a 5-character label keeps every weight at 1, while a
     * 7-character amount widens Other. The casts assume each child sits in a LinearLayout.
     */
    private fun handleTipsSize(){
        if (priceTips?.text?.length!! > LENGHT){
            (otherContainer?.layoutParams as LinearLayout.LayoutParams).weight = 1.5f
            // Reassigning the same params object makes the view request a new layout, so the
            // changed weight takes effect.
            otherContainer?.layoutParams = otherContainer?.layoutParams

            (percent10?.layoutParams as LinearLayout.LayoutParams).weight = 0.83f
            percent10?.layoutParams = percent10?.layoutParams

            (percent15?.layoutParams as LinearLayout.LayoutParams).weight = 0.83f
            percent15?.layoutParams = percent15?.layoutParams

            (percent25?.layoutParams as LinearLayout.LayoutParams).weight = 0.83f
            percent25?.layoutParams = percent25?.layoutParams
        }else{
            (otherContainer?.layoutParams as LinearLayout.LayoutParams).weight =1f
            otherContainer?.layoutParams = otherContainer?.layoutParams

            (percent10?.layoutParams as LinearLayout.LayoutParams).weight = 1f
            percent10?.layoutParams = percent10?.layoutParams

            (percent15?.layoutParams as LinearLayout.LayoutParams).weight = 1f
            percent15?.layoutParams = percent15?.layoutParams

            (percent25?.layoutParams as LinearLayout.LayoutParams).weight = 1f
            percent25?.layoutParams = percent25?.layoutParams
        }
    }

    companion object {
        /**
         * Label length above which handleTipsSize widens the Other option.
         */
        private const val LENGHT = 6
    }

    /**
     * Exposes the Other label view itself, not its text, so callers can read or change it
     * directly.
     */
    fun getPriceTips(): MenuTextView? {
        return priceTips
    }

    /**
     * True when the Other option or a custom amount was chosen last, false when a percentage
     * option was.
     */
    fun isOtherTipsAmountSelected(): Boolean = otherTipsAmountSelected

}
