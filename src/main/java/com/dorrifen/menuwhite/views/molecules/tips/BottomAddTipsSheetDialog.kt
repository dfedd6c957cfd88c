/*
 * Shows a bottom sheet where the user types a tip amount, and hands it to a registered handler as
 * one "currency amount" string. The constructor supplies the currency and an optional precomputed
 * amount. onCreate restores the currency after recreation and sets the dialog style. onCreateView
 * sets up the input, prefills it, colours the done button and shows the keyboard. Only the check
 * button delivers the value, then hides the keyboard and dismisses. setITipsHandler must be called
 * before the user confirms, or the sheet closes without delivering anything.
 */
package com.dorrifen.menuwhite.views.molecules.tips

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.accessibility.AccessibilityHandler
import com.dorrifen.menuwhite.fragments.tips.ITipsHandler
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.utils.Utils
import com.dorrifen.menuwhite.views.elements.inputfields.MenuInput
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView
import com.dorrifen.sdk.resources.StringResourceManager

class BottomAddTipsSheetDialog(var tips: String, var currency: String, var calculatedTipAMount: String) : BottomSheetDialogFragment() {

    /**
     * The one the fragment framework uses to rebuild the sheet; the currency comes back from the
     * saved state.
     */
    constructor() : this("", "", "")

    companion object{
        // Only digits and a dot can be typed, so thousands separators such as commas are never
        // accepted.
        val availableDigits = "0123456789."
        // The most characters the input accepts, counting the dot, for example "12345.67".
        val lenght = 8
    }


    private var currencyTV: MenuTextView? = null
    private var viewTipsInput: MenuInput? = null
    /**
     * Stays null until setITipsHandler is called; it is not saved, so after recreation it must be
     * set again.
     */
    private var iTipsHandler: ITipsHandler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the currency survives recreation; the no-arg constructor leaves the precomputed
        // amount empty, so a rebuilt sheet starts blank with a gray button.
        savedInstanceState?.getString("currency")?.let { currency = it }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout to use as dialog or embedded fragment
        val view = inflater.inflate(R.layout.add_tips_amount_bottom_dialog, container, false)


        currencyTV = view.findViewById(R.id.currencyTV)
        currencyTV?.text = currency
        currencyTV?.setTextColor(ResourceManager.getFontDefaultColor(context))



        viewTipsInput = view.findViewById(R.id.view_tips_input)
        viewTipsInput?.hint = StringResourceManager.get().getString("tip_input_placeholder")
        viewTipsInput?.contentDescription = AccessibilityHandler.get().callback.getTipsAmountInput()
        // The phone input type brings up a numeric keypad; the key listener on the next line then
        // limits which keys are accepted.
        viewTipsInput?.inputType = InputType.TYPE_CLASS_PHONE
        viewTipsInput?.keyListener = DigitsKeyListener.getInstance(availableDigits)

        viewTipsInput?.setMaxLength(lenght)



        viewTipsInput?.requestFocus()
        val orderButton: RelativeLayout = view.findViewById(R.id.tips_button_done)


        if (!TextUtils.isEmpty(calculatedTipAMount)) {
            // Commas are stripped so the prefill matches the accepted digit set, for example
            // "1,250.50" becomes "1250.50".
            calculatedTipAMount = if (calculatedTipAMount.contains(",")) calculatedTipAMount.replace(",", "") else calculatedTipAMount
            viewTipsInput?.setTextKeepState(calculatedTipAMount)
            val length = viewTipsInput?.text?.length
            // Puts the caret after the prefilled text, so typing appends to the amount.
            length?.let { viewTipsInput?.setSelection(it) }
            // Orange means an amount is present and gray means empty; the text watcher applies the
            // same rule on every later edit.
            orderButton.setBackgroundResource(R.drawable.rounded_orange)
        } else {
            orderButton.setBackgroundResource(R.drawable.rounded_gray)
        }

        // Posted to the main looper 300 ms later, so it runs after onCreateView has returned the
        // view.
        Handler(Looper.getMainLooper()).postDelayed( Runnable {
           Utils.showKeyboard(context,viewTipsInput)
        },300)


        val checkButton: ImageButton = view.findViewById(R.id.checkIcon)
        checkButton?.contentDescription = AccessibilityHandler.get().callback.getTipsApplyButton()
        checkButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty input sends nothing, but the sheet still hides the keyboard and
                // dismisses.
                if (!TextUtils.isEmpty(viewTipsInput?.text.toString())) {
                    // With currency "EUR" and input "12.5" the handler receives "EUR 12.5".
                    iTipsHandler?.onTipsSelected(currency + " " + viewTipsInput?.text)
                }

                // Both !! calls throw if the fragment is detached or its view is gone when the
                // click arrives.
                val imm: InputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this@BottomAddTipsSheetDialog.view!!.windowToken, 0)
                dismiss()

            }
        })


        viewTipsInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only afterTextChanged does work, keeping the button colour in step with whether
                // the input is empty.
                if (!TextUtils.isEmpty(s.toString())) orderButton.setBackgroundResource(R.drawable.rounded_orange) else orderButton.setBackgroundResource(R.drawable.rounded_gray)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })



        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate when the fragment is recreated.
        outState.putString("currency", currency)
    }

    public fun setITipsHandler(iTipsHandler: ITipsHandler) {
        this.iTipsHandler = iTipsHandler
    }
}
