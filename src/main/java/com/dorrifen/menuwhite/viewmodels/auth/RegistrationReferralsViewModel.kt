/*
 * Turns the referral success screen's "got it" tap into an event on onLoginOrRegistrationComplete
 * for the screen to observe. Its factory accepts the registration screens' shared dependencies but
 * builds the model without any of them.
 */
package com.dorrifen.menuwhite.viewmodels.auth

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorrifen.menuwhite.callbacks.AnalyticsCallback
import com.dorrifen.menuwhite.callbacks.CrashlyticsLogCallback
import com.dorrifen.menuwhite.callbacks.OptInCallback
import com.dorrifen.sdk.modules.MenuCoreModule
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * The referral success screen: "got it" completes the registration.
 */
class RegistrationReferralsViewModel : ViewModel() {
    /**
     * Carries no data; only the fact that a value was set matters.
     */
    val onLoginOrRegistrationComplete = MutableLiveData<Unit>()

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun onClickGotIt() {
        onLoginOrRegistrationComplete.value = Unit
    }
}

@Suppress("UNUSED_PARAMETER")
class RegistrationReferralsViewModelFactory(
    application: Application, authViewModel: AuthViewModel, coreModule: MenuCoreModule,
    analyticsCallback: AnalyticsCallback, optInCallback: OptInCallback,
    crashlyticsLogCallback: CrashlyticsLogCallback, stringResources: StringResourceManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RegistrationReferralsViewModel() as T
}
