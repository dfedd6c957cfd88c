package com.dorrifen.menuwhite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorrifen.menuwhite.hosts.VerifyPhoneNumberHostActivity
import com.dorrifen.menuwhite.hosts.VerifyPhoneNumberHostActivity.Companion.EXTRA_EDIT_MODE
import com.dorrifen.menuwhite.hosts.VerifyPhoneNumberHostActivity.Companion.EXTRA_PHONE
import com.dorrifen.menuwhite.viewmodels.account.VerifyPhoneNumberViewModel.Companion.EXTRA_PHONE_AUTH
import com.dorrifen.menuwhite.views.molecules.input.DefaultInputView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.URI

/** The verify phone screen through its host; the ordering backend is a MockWebServer at the app's dorrifen_base_url. */
@RunWith(RobolectricTestRunner::class)
class VerifyPhoneNumberFragmentTest {
    /**
     * Each test instance gets a new server, which start opens and stop shuts down.
     */
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * URI.port is -1 for a URL with no explicit port, and the server cannot bind that port, so the
     * base URL string needs one.
     */
    @Before
    fun start() = server.start(InetAddress.getByName("127.0.0.1"), URI(app.getString(R.string.dorrifen_base_url)).port)

    @After
    fun stop() = server.shutdown()

    /**
     * extra names a boolean extra set to true; null launches the default mode.
     */
    private fun host(extra: String? = null) = Robolectric.buildActivity(VerifyPhoneNumberHostActivity::class.java,
        Intent(app, VerifyPhoneNumberHostActivity::class.java).apply { extra?.let { putExtra(it, true) } }).setup()

    /**
     * Looked up on each access, so it also finds the field after a recreate.
     */
    private val Activity.input get() = findViewById<DefaultInputView>(R.id.input_phone)

    /**
     * Sets the text and clicks save without waiting for any result.
     */
    private fun Activity.save(phone: String) {
        input.inputText = phone
        findViewById<View>(R.id.save_button).performClick()
    }

    /**
     * findViewsWithText matches text that contains the given text, ignoring case, anywhere in the
     * window.
     */
    private fun Activity.shows(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /** Volley answers on its own threads and delivers on the main looper. */
    private fun await(done: () -> Boolean) {
        // Up to 400 rounds, each idling the main looper and then sleeping 10 ms, for about 4
        // seconds in all.
        repeat(400) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun validatesThenSendsAndGoesToEnterCodeStep() {
        val activity = host().get()
        assertTrue(activity.findViewById<TextView>(R.id.logout_and_try_again).text.startsWith("Don't have access to this account? Log out"))
        activity.onBackPressed()
        // In the default mode, back does not close the screen.
        assertFalse(activity.isFinishing)

        // Moves focus to the button first, so the next checks show that failed validation moves
        // focus to the input.
        activity.findViewById<View>(R.id.save_button).apply { isFocusableInTouchMode = true }.requestFocus()
        assertFalse(activity.input.inputMenu.isFocused)
        activity.save("12")
        assertTrue(activity.shows("Enter a valid phone number."))
        assertTrue(activity.input.inputMenu.isFocused)
        // "12" fails validation: an error shows, and no request reaches the server.
        assertEquals(0, server.requestCount)

        // Queued before save, so Volley's PUT receives this response.
        server.enqueue(MockResponse().setBody("""{"phone_number":"+15551234567","code_sent":true}"""))
        activity.save("+1 555 123-4567")
        val button = activity.findViewById<Button>(R.id.save_button)
        assertEquals("Sending…", button.text.toString())
        // While the request is in flight, the button reads "Sending…" and is disabled.
        assertFalse(button.isEnabled)
        await { activity.isFinishing }
        val request = server.takeRequest()
        assertEquals("PUT /user/phone", "${request.method} ${request.path}")
        // "+1 555 123-4567" is sent as "+15551234567", with verify true.
        assertEquals("""{"phone_number":"+15551234567","verify":true}""", request.body.readUtf8())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries "+15551234567" under EXTRA_PHONE.
        assertEquals("+15551234567", shadowOf(activity).resultIntent.getStringExtra(EXTRA_PHONE))
    }

    @Test
    fun editModeKeepsTypedNumberAndUpdatesDirectly() {
        val controller = host(EXTRA_EDIT_MODE)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.logout_and_try_again).visibility)
        controller.get().input.inputText = "+15550001111"
        // recreate rebuilds the activity, and the typed number survives it.
        val activity = controller.recreate().get()
        assertEquals("+15550001111", activity.input.inputText)

        server.enqueue(MockResponse().setBody("""{"phone_number":"+15550001111","code_sent":false}"""))
        activity.findViewById<View>(R.id.save_button).performClick()
        await { activity.isFinishing }
        // Edit mode sends verify false.
        assertTrue(server.takeRequest().body.readUtf8().endsWith("\"verify\":false}"))
        assertEquals("Your phone number was changed.", (ShadowToast.getLatestToast().view as TextView).text)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Edit mode ends with a toast and RESULT_OK, and sets EXTRA_EDIT_MODE to true in the
        // result.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(EXTRA_EDIT_MODE, false))
    }

    @Test
    fun backClosesInPhoneAuthMode() {
        val activity = host(EXTRA_PHONE_AUTH).get()
        // Phone auth mode hides the log out prompt and lets back close the screen.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logout_and_try_again).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherErrorsShowDialogAndAuthErrorClosesFlow() {
        val activity = host().get()
        // A 500 with code 1008 raises the temporarily unavailable dialog. Confirming it keeps the
        // screen open and enables save again.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"code":1008}"""))
        activity.save("+15551234567")
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Temporarily unavailable", shadowOf(first).title)
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<Button>(R.id.save_button).isEnabled)

        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"code":401}"""))
        activity.save("+15551234567")
        // Waits for a dialog other than the first, because the latest dialog stays set from
        // before.
        await { ShadowAlertDialog.getLatestAlertDialog() != first }
        val auth = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Logged out", shadowOf(auth).title)
        assertFalse(activity.isFinishing)
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The 401 dialog closes the flow only when its positive button is pressed.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutPromptLogsOutThroughCoreModule() {
        val activity = host().get()
        // Response for the logout POST.
        server.enqueue(MockResponse().setBody("{}"))
        activity.findViewById<View>(R.id.logout_and_try_again).performClick()
        await { activity.isFinishing }
        assertEquals("POST /logout", server.takeRequest().let { "${it.method} ${it.path}" })
        // Logout writes exactly one log under the crashlytics tag, "userId=null".
        assertEquals("userId=null", ShadowLog.getLogsForTag("crashlytics").single().msg)
    }
}
