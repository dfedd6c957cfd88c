/*
 * Holds the verify phone screen's state as LiveData fields for the screen to observe, and turns
 * its actions into backend calls. initData fills the header, the button and any saved number.
 * onSendPhoneNumber normalises and checks the typed number, calls
 * MenuCoreModule.updatePhoneNumber, and turns the answer into one outcome field besides
 * showProcessing. The factory builds it from the application, core module, strings, fragment
 * arguments and host activity.
 */
package com.dorrifen.menuwhite.viewmodels.account

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import com.dorrifen.menuwhite.callbacks.AnalyticsCallback
import com.dorrifen.sdk.modules.MenuCoreModule
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Verify phone, part one: checks the typed number and sends it to the backend. Edit mode comes
 * from the fragment's arguments, phone-auth mode from the activity's intent (EXTRA_PHONE_AUTH).
 */
class VerifyPhoneNumberViewModel(
    application: Application, private val coreModule: MenuCoreModule,
    private val strings: StringResourceManager, arguments: Bundle?, activity: Activity
) : AndroidViewModel(application) {
    private val editMode = arguments?.getBoolean(BUNDLE_EDIT_MODE) ?: false
    private val phoneAuth = activity.intent.getBooleanExtra(EXTRA_PHONE_AUTH, false)
    /**
     * Number kept by saveState so that a later initData can put it back into phoneNumber.
     */
    private var savedPhone: String? = null

    val headerTitle = MutableLiveData<String>()
    val headerDescription = MutableLiveData<String>()
    val buttonText = MutableLiveData<String>()
    val buttonEnabled = MutableLiveData<Boolean>()
    val phoneNumber = MutableLiveData<String>()
    val showValidationError = MutableLiveData<String?>()
    val logoutVisibility = MutableLiveData<Boolean>()
    val showProcessing = MutableLiveData<Pair<Boolean, String>>()
    val showAuthError = MutableLiveData<VolleyError>()
    val showError = MutableLiveData<VolleyError>()
    val goToEnterCodeScreen = MutableLiveData<String>()
    val onPhoneNumberUpdated = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Unit>()

    /**
     * True in the edit or phone-auth flows, which hide the logout button.
     */
    fun isPhoneAuthOrEditMode() = phoneAuth || editMode

    /**
     * The title follows the editMode parameter, while logout visibility follows the fields read at
     * construction.
     */
    fun initData(editMode: Boolean) {
        headerTitle.value = strings.getString(if (editMode) "edit_phone_number_title" else "verify_phone_number_title")
        headerDescription.value = strings.getString("verify_phone_number_description")
        buttonText.value = strings.getString("save")
        buttonEnabled.value = true
        savedPhone?.let { phoneNumber.value = it }
        logoutVisibility.value = !isPhoneAuthOrEditMode()
    }

    fun saveState(phone: String) {
        savedPhone = phone
    }

    fun onStop() {
        hideKeyboard.value = Unit
    }

    /**
     * An invalid number shows the validation error. A valid one is sent: outside edit mode the
     * backend is asked to verify it with a code, unless it is already the account's number.
     */
    fun onSendPhoneNumber(phone: String) {
        // Drops spaces, parentheses, dots and hyphens, e.g. "+1 (555) 123-4567" becomes
        // "+15551234567", which matches PHONE with 11 digits.
        val number = phone.replace(SEPARATORS, "")
        // matches needs the whole string to fit: an optional leading plus, then 7 to 15 digits, so
        // "555-12" (five digits) fails.
        if (!PHONE.matches(number)) {
            showValidationError.value = strings.getString("invalid_phone_number")
            return
        }
        // Clears an earlier validation error before the request is sent.
        showValidationError.value = null
        hideKeyboard.value = Unit
        showProcessing.value = true to strings.getString("processing")
        // The verify flag is the inverse of edit mode, and the normalised number is what gets
        // sent.
        coreModule.updatePhoneNumber(number, !editMode, { response ->
            showProcessing.value = false to ""
            // The enter-code screen gets the number as the backend returned it; without a code,
            // the update result carries the edit-mode flag.
            if (response.codeSent) goToEnterCodeScreen.value = response.phoneNumber
            else onPhoneNumberUpdated.value = editMode
        }, { error ->
            showProcessing.value = false to ""
            // AuthFailureErrors go to showAuthError, every other error to showError.
            if (error is AuthFailureError) showAuthError.value = error else showError.value = error
        })
    }

    companion object {
        const val BUNDLE_EDIT_MODE = "BUNDLE_EDIT_MODE"
        const val EXTRA_PHONE_AUTH = "EXTRA_PHONE_AUTH"
        private val SEPARATORS = Regex("[\\s().-]")
        private val PHONE = Regex("\\+?[0-9]{7,15}")
    }
}

/**
 * Each create call returns a new VerifyPhoneNumberViewModel, whatever modelClass is asked for.
 */
@Suppress("UNUSED_PARAMETER")
class VerifyPhoneNumberViewModelFactory(
    private val application: Application, private val coreModule: MenuCoreModule,
    analyticsCallback: AnalyticsCallback, private val strings: StringResourceManager,
    private val arguments: Bundle?, private val activity: Activity
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        VerifyPhoneNumberViewModel(application, coreModule, strings, arguments, activity) as T
}
