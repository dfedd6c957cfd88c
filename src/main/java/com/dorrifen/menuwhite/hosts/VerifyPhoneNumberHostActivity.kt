/*
 * Hosts the verify phone screen and implements the coordinators and callbacks that BaseFragment
 * reaches by casting the activity. The edit-mode flag travels from the launching intent into the
 * fragment's arguments. The screen's request for the enter-code step ends the activity with
 * RESULT_OK and the number. Back presses go to the fragment first.
 */
package com.dorrifen.menuwhite.hosts

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.dorrifen.menuwhite.callbacks.AnalyticsCallback
import com.dorrifen.menuwhite.callbacks.CrashlyticsLogCallback
import com.dorrifen.menuwhite.coordinators.AuthCoordinator
import com.dorrifen.menuwhite.coordinators.VerifyCoordinator
import com.dorrifen.menuwhite.fragments.BaseFragment
import com.dorrifen.menuwhite.fragments.accountfragments.VerifyPhoneNumberFragment
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Shows VerifyPhoneNumberFragment (edit mode with the EXTRA_EDIT_MODE extra). The enter-code step
 * is not in this project: its number is handed back as the result (EXTRA_PHONE). Linked from nowhere.
 */
class VerifyPhoneNumberHostActivity : AppCompatActivity(), VerifyCoordinator, AuthCoordinator,
    AnalyticsCallback, CrashlyticsLogCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the fragment is created, as its strings come from
        // StringResourceManager.get.
        StringResourceManager.init(this)
        // Only on a first start: after recreation the fragment manager restores the fragment, and
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content,
                VerifyPhoneNumberFragment.newInstance(intent.getBooleanExtra(EXTRA_EDIT_MODE, false))).commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A missing fragment or a false answer falls through to the default back handling.
        if ((supportFragmentManager.findFragmentById(android.R.id.content) as BaseFragment?)?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun setToolbarDividerVisibility(visibility: Int) {} // no toolbar here

    override fun goToVerifyPhoneEnterCode(phone: String) = finishActivity(RESULT_OK, Intent().putExtra(EXTRA_PHONE, phone))

    override fun finishActivity() = finish()

    override fun finishActivity(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    /**
     * Finishes without setting a result, so the caller sees RESULT_CANCELED.
     */
    override fun onLogout() = finish()

    override fun onRegistrationComplete() = finish()

    override fun logCrashlyticsAdditionalData(key: String, value: String?) {
        Log.i("crashlytics", "$key=$value")
    }

    companion object {
        const val EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE"
        const val EXTRA_PHONE = "EXTRA_PHONE"
    }
}
