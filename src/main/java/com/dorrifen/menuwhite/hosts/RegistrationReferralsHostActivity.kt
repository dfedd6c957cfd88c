/*
 * Hosts the referral success screen as the activity's only fragment and acts as the coordinator
 * and callbacks that BaseFragment reaches by casting the activity. onRegistrationComplete finishes
 * with RESULT_OK, while onLogout finishes without setting a result.
 */
package com.dorrifen.menuwhite.hosts

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.dorrifen.menuwhite.callbacks.AnalyticsCallback
import com.dorrifen.menuwhite.callbacks.CrashlyticsLogCallback
import com.dorrifen.menuwhite.callbacks.OptInCallback
import com.dorrifen.menuwhite.coordinators.AuthCoordinator
import com.dorrifen.menuwhite.fragments.authfragments.RegistrationReferralsSuccessFragment
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Shows RegistrationReferralsSuccessFragment; a completed registration finishes it with RESULT_OK.
 * Linked from nowhere.
 */
class RegistrationReferralsHostActivity : AppCompatActivity(), AuthCoordinator,
    AnalyticsCallback, OptInCallback, CrashlyticsLogCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the fragment is added, since screens read strings through
        // StringResourceManager.get, which fails until init has run.
        StringResourceManager.init(this)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, RegistrationReferralsSuccessFragment()).commitNow()
        }
    }

    override fun onLogout() = finish()

    override fun onRegistrationComplete() {
        setResult(RESULT_OK)
        finish()
    }

    override fun logCrashlyticsAdditionalData(key: String, value: String?) {
        Log.i("crashlytics", "$key=$value")
    }
}
