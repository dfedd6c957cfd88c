/*
 * Robolectric tests that show BottomAddTipsSheetDialog in a RegistrationReferralsHostActivity and
 * record, in chosen, every string it hands to its ITipsHandler. They check the currency and amount
 * fields, the done button's background drawable, dismissal after confirm, and restoration after
 * the activity is recreated. The main looper is idled after each show, click and recreate, so
 * pending fragment work finishes before the asserts.
 */
package com.dorrifen.menuwhite

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorrifen.menuwhite.fragments.tips.ITipsHandler
import com.dorrifen.menuwhite.hosts.RegistrationReferralsHostActivity
import com.dorrifen.menuwhite.views.molecules.tips.BottomAddTipsSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tip dialog, shown as the README's example does, in a host activity. */
@RunWith(RobolectricTestRunner::class)
class BottomAddTipsSheetDialogTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own host. The
     * controller is kept so that recreate can be called on it.
     */
    private val host = Robolectric.buildActivity(RegistrationReferralsHostActivity::class.java).setup()
    /**
     * A getter, not a stored value, so after host.recreate it returns the new activity.
     */
    private val hostActivity get() = host.get()
    private val chosen = mutableListOf<String>()

    private fun show(amount: String) = BottomAddTipsSheetDialog("", "USD", amount).apply {
        setITipsHandler(object : ITipsHandler {
            override fun onTipsSelected(tips: String) {
                chosen += tips
            }
        })
        show(hostActivity.supportFragmentManager, "tips")
        // show commits the fragment asynchronously, and idling the looper makes its view exist
        // before requireView is called.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Reads, through the shadow, the resource id that the done button's background drawable was
     * created from.
     */
    private fun BottomAddTipsSheetDialog.doneBackground() =
        shadowOf(requireView().findViewById<View>(R.id.tips_button_done).background).createdFromResId

    private fun BottomAddTipsSheetDialog.confirm() {
        requireView().findViewById<View>(R.id.checkIcon).performClick()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun confirmHandsCurrencyAndAmountToHandler() {
        val dialog = show("1,250.50")
        assertEquals("USD", dialog.requireView().findViewById<TextView>(R.id.currencyTV).text.toString())
        val input = dialog.requireView().findViewById<EditText>(R.id.view_tips_input)
        // Grouping separators are dropped, so "1,250.50" shows as "1250.50".
        assertEquals("1250.50", input.text.toString())
        // A non-empty amount gives the orange background, and clearing the field switches it to
        // gray.
        assertEquals(R.drawable.rounded_orange, dialog.doneBackground())
        val word = dialog.requireView().findViewById<ViewGroup>(R.id.tips_button_done).getChildAt(1) as TextView
        assertEquals("OK", word.text.toString())
        input.setText("")
        assertEquals(R.drawable.rounded_gray, dialog.doneBackground())
        input.setText("123456.789")
        // Setting "123456.789" leaves "123456.7" in the field, and that trimmed text is what
        // confirm hands over.
        assertEquals("123456.7", input.text.toString())

        dialog.confirm()
        // The handler receives the currency, a space and the field text.
        assertEquals(listOf("USD 123456.7"), chosen)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun emptyInputClosesWithoutHandler() {
        val dialog = show("")
        assertEquals(R.drawable.rounded_gray, dialog.doneBackground())
        dialog.confirm()
        // An empty amount dismisses the sheet without calling the handler.
        assertEquals(emptyList<String>(), chosen)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun recreatedActivityGetsTheSheetBackWithItsCurrencyAndAmount() {
        show("12.50")
        // Recreation destroys and rebuilds the activity, and the sheet is found again by its
        // "tips" tag. Its currency and amount must survive state saving.
        host.recreate()
        shadowOf(getMainLooper()).idle()

        val restored = hostActivity.supportFragmentManager.findFragmentByTag("tips") as BottomAddTipsSheetDialog
        assertEquals("USD", restored.requireView().findViewById<TextView>(R.id.currencyTV).text.toString())
        assertEquals("12.50", restored.requireView().findViewById<EditText>(R.id.view_tips_input).text.toString())
    }
}
