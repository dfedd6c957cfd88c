/*
 * Checks that Tips survives writeToParcel followed by CREATOR.createFromParcel, and that Gson
 * fills PunchReferralProgram from its snake_case JSON names.
 */
package com.dorrifen.sdk.models

import android.os.Parcel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun tipsSurviveParcelRoundTrip() {
        val tips = Tips(7, arrayListOf(Property(10, false), Property(15, true)), 2)
        val parcel = Parcel.obtain()
        tips.writeToParcel(parcel, 0)
        // A marker int after the Tips checks that reading consumes exactly what was written, so 99
        // must come next.
        parcel.writeInt(99)
        parcel.setDataPosition(0)
        assertEquals(tips, Tips.CREATOR.createFromParcel(parcel))
        assertEquals(99, parcel.readInt())
        parcel.recycle()
    }

    @Test
    fun punchReferralProgramReadsItsJsonNames() {
        val json = """{"has_referral_program":true,"is_enabled":false,"send_referral_code_on_registration":true}"""
        // The constructor arguments follow the JSON order: referral program true, enabled false,
        // send code true.
        assertEquals(PunchReferralProgram(true, false, true), Gson().fromJson(json, PunchReferralProgram::class.java))
    }
}
