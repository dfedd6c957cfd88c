/*
 * Robolectric test that launches RegistrationReferralsHostActivity and checks the success screen's
 * title, description, illustration and button text. It then clicks the button and expects the
 * activity to finish with RESULT_OK.
 */
package com.dorrifen.menuwhite

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.ImageView
import android.widget.TextView
import com.dorrifen.menuwhite.hosts.RegistrationReferralsHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The referral success screen through its host. */
@RunWith(RobolectricTestRunner::class)
class RegistrationReferralsSuccessFragmentTest {
    @Test
    fun showsReferralSuccessAndGotItCompletesRegistration() {
        val activity = Robolectric.buildActivity(RegistrationReferralsHostActivity::class.java).setup().get()
        assertEquals("Hooray!", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Your account was created and your friend's referral was applied.",
            activity.findViewById<TextView>(R.id.tvDescription).text.toString())
        // createdFromResId tells which drawable resource the image was created from.
        assertEquals(R.drawable.illustration_referral_instructions,
            shadowOf(activity.findViewById<ImageView>(R.id.successImage).drawable).createdFromResId)
        val gotIt = activity.findViewById<TextView>(R.id.btnGotIt)
        assertEquals("Got it", gotIt.text.toString())

        gotIt.performClick()
        // Idles the click's posted work before checking that the activity is finishing and that
        // its result code is set.
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
