/*
 * Calls ErrorHelper.handleError with VolleyErrors built from a status and a body, then reads the
 * title and message of the latest AlertDialog. Expected texts come from StringResourceManager
 * keys. Most messages end with a blank line and a code in parentheses. MenuCoreModule is fetched
 * through get, and the tests change its punch loyalty flag and its payment processors, which reset
 * restores after each test.
 */
package com.dorrifen.menuwhite

import android.os.Looper.getMainLooper
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.dorrifen.menuwhite.hosts.VerifyPhoneNumberHostActivity
import com.dorrifen.sdk.models.payment_processors.PaymentProcessorType
import com.dorrifen.sdk.modules.MenuCoreModule
import com.dorrifen.sdk.resources.StringResourceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The dialog ErrorHelper shows in the verify phone host, by the error body's code. */
@RunWith(RobolectricTestRunner::class)
class ErrorHelperTest {
    /**
     * The activity handleError is given to show its dialogs in.
     */
    private val activity = Robolectric.buildActivity(VerifyPhoneNumberHostActivity::class.java).setup().get()
    private val core = MenuCoreModule.get()

    @After
    fun reset() {
        // Sets back the flag and the processors that punchLoyaltyAndPaymentProcessorWordings
        // changes, so no other test sees them.
        core.punchLoyaltyProgram = false
        core.paymentProcessors.clear()
    }

    private fun s(key: String) = StringResourceManager.get().getString(key)

    private fun error(body: String, status: Int = 400) =
        VolleyError(NetworkResponse(status, body.toByteArray(), false, 0, emptyList()))

    private fun dialog(error: VolleyError): List<String> {
        ErrorHelper.handleError(activity, error)
        shadowOf(getMainLooper()).idle()
        // getLatestAlertDialog returns the most recently shown dialog, so if handleError showed
        // none, this reads the previous one.
        val shadow = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        return listOf(shadow.title.toString(), shadow.message.toString())
    }

    private fun dialog(body: String) = dialog(error(body))

    @Test
    fun dialogByCode() {
        for ((code, keys) in mapOf(401 to "logged_out", 1004 to "order_time_changed|order_time_changed_description",
            1006 to "order_time_changed", 1014 to "payment_already_added", 1008 to
                    "temporarily_unavailable|temporarily_unavailable_alert_order_message",
            1002 to "bill_in_process_dialog", 1003 to "bill_modified_dialog")) {
            // Keys containing a bar name the title and message keys directly; the others expand by
            // suffix. For example, 401 gives logged_out_title and logged_out_message, and the
            // message is followed by "\n\n(401)".
            val (title, message) = if ('|' in keys) keys.split('|') else listOf("${keys}_title", "${keys}_message")
            assertEquals(listOf(s(title), "${s(message)}\n\n($code)"), dialog("""{"code":$code}"""))
        }
        // -1001 shows the could-not-add-payment dialog with no code appended.
        assertEquals(listOf(s("could_not_add_payment_method_dialog_title"), s("could_not_add_payment_method_dialog_message")),
            dialog("""{"code":-1001}"""))
        // For 1009 the title is empty, and the error_id follows the code, as "(1009 e1)".
        assertEquals(listOf("", "${s("already_left_feedback")}\n\n(1009 e1)"),
            dialog("""{"code":1009,"error_id":"e1","data":{}}"""))
        // Codes 1000 and 1017 take their title and text from the body's info_message.
        for (code in listOf(1000, 1017)) {
            assertEquals(listOf("Closed", "Back soon\n\n($code)"),
                dialog("""{"code":$code,"error_id":"e2","info_message":{"title":"Closed","body":"Back soon"}}"""))
        }
        // An unknown code falls back to the generic texts and shows the HTTP status 500, not the
        // body's code 7.
        assertEquals(listOf(s("generic_error_title"), "${s("generic_error_message")}\n\n(500)"), dialog(error("""{"code":7}""", 500)))
        // A body that is not JSON also gives the generic dialog with the status.
        assertEquals(listOf(s("generic_error_title"), "${s("generic_error_message")}\n\n(502)"), dialog(error("<html>", 502)))
        // With no network response there is no code to append.
        assertEquals(listOf(s("generic_error_title"), s("generic_error_message")), dialog(VolleyError()))
    }

    @Test
    fun punchLoyaltyAndPaymentProcessorWordings() {
        val punch = """{"code":422,"data":{"info_message":{"title":"Punches","message":"Not enough punches"}}}"""
        // With the punch flag off, code 422 gets the generic dialog, and the status 400 is shown.
        assertEquals(listOf(s("generic_error_title"), "${s("generic_error_message")}\n\n(400)"), dialog(punch))
        core.punchLoyaltyProgram = true
        // With the flag on, the title and message come from data.info_message, followed by the
        // body's code 422.
        assertEquals(listOf("Punches", "Not enough punches\n\n(422)"), dialog(punch))

        // Wraps the given text as info_message.body of a 1001 error.
        fun declined(body: String) = dialog("""{"code":1001,"info_message":{"body":"$body"}}""")
        val declinedMessage = s("payment_method_declined_dialog_message")
        // For "TRANSBANK_ERROR_3: rejected" the message is the transbank_error_3 text, then the
        // declined text, then the code.
        assertEquals(listOf(s("payment_method_declined_dialog_title"), "${s("transbank_error_3")}\n\n$declinedMessage\n\n(1001)"),
            declined("TRANSBANK_ERROR_3: rejected"))
        // A "GIFTCARD: low" body gives the insufficient funds dialog.
        assertEquals(listOf(s("insufficient_funds_dialog_title"), "${s("insufficient_funds_description")}\n\n(1001)"),
            declined("GIFTCARD: low"))
        core.paymentProcessors += PaymentProcessorType.GIFT_CARD
        // With GIFT_CARD added, the plain body "Card rejected" is shown as the message under the
        // generic title.
        assertEquals(listOf(s("generic_error_title"), "Card rejected\n\n(1001)"), declined("Card rejected"))
    }

    @Test
    fun parseErrorResponseAndCustomCode() {
        // parseErrorResponse exposes error_id, and returns null when there is no response.
        assertEquals("e3", ErrorHelper.parseErrorResponse(error("""{"code":1016,"error_id":"e3"}"""))?.errorId)
        assertNull(ErrorHelper.parseErrorResponse(VolleyError()))
        assertEquals(ErrorHelper.TERMS_UPDATE_CODE, ErrorHelper.getCustomErrorCode(error("""{"code":1016}""")))
        // An empty body gives custom code 0.
        assertEquals(0, ErrorHelper.getCustomErrorCode(error("")))
    }
}
