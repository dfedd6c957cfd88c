/*
 * Runs the first step of phone verification. The user types a phone number, the fragment passes it
 * to VerifyPhoneNumberViewModel, and it then shows whatever state the view model publishes.
 * initView builds and configures the views during onCreateView. observeData subscribes to the view
 * model's LiveData in onViewCreated. onResume asks the view model to load its data using the
 * edit-mode flag from the arguments. Outcomes arrive only through those observers: the next
 * screen, finishing the activity, and errors are all handled by reacting to LiveData, never by
 * return values.
 */
package com.dorrifen.menuwhite.fragments.accountfragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.android.volley.VolleyError
import com.dorrifen.menuwhite.ErrorHelper
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.accessibility.AccessibilityHandler
import com.dorrifen.menuwhite.coordinators.VerifyCoordinator
import com.dorrifen.menuwhite.fragments.BaseFragment
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.menuwhite.utils.Utils
import com.dorrifen.menuwhite.viewmodels.account.VerifyPhoneNumberViewModel
import com.dorrifen.menuwhite.viewmodels.account.VerifyPhoneNumberViewModelFactory
import com.dorrifen.menuwhite.views.custom.MenuToast
import com.dorrifen.menuwhite.views.elements.buttons.MenuButton
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView
import com.dorrifen.menuwhite.views.molecules.headingviews.DefaultHeadingView
import com.dorrifen.menuwhite.views.molecules.input.DefaultInputView
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Verify Phone screen, part one, enter phone number.
 */
class VerifyPhoneNumberFragment : BaseFragment() {
    /**
     * These views are assigned in initView. Observers, the text watcher and onSaveInstanceState
     * all read them, so none of those may run before onCreateView.
     */
    private lateinit var headingView: DefaultHeadingView
    private lateinit var phoneNumberView: DefaultInputView
    private lateinit var saveButton: MenuButton
    private lateinit var logoutAndTryAgainTextView: MenuTextView

    /**
     * The view model is built lazily, so the factory receives the arguments and activity at first
     * use. That first use is the isPhoneAuthOrEditMode call in initLogoutAndTryAgainView during
     * onCreateView, so the fragment must already be attached.
     */
    private val viewModel: VerifyPhoneNumberViewModel by lazy {
        ViewModelProvider(
            this, VerifyPhoneNumberViewModelFactory(
                requireActivity().application, coreModule,
                analyticsCallback, StringResourceManager.get(),
                arguments, requireActivity()
            )
        ).get(VerifyPhoneNumberViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return initView(inflater.inflate(R.layout.fragment_verify_enter_phone, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only the first. If there is no bundle or no flag, it
        // passes false. For example, newInstance(true) leads to initData(true).
        viewModel.initData(arguments?.getBoolean(BUNDLE_EDIT_MODE) ?: false)
    }

    override fun onStop() {
        viewModel.onStop()

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The typed text is handed to the view model so it can be restored after recreation. This
        // relies on phoneNumberView having been assigned.
        viewModel.saveState(phoneNumberView.inputText)
    }

    override fun getScreenName() = R.string.analytics_account

    /**
     * phoneTextWatcher, added in initPhoneNumberView, writes to logoutAndTryAgainTextView, which
     * is only assigned later in this sequence. No text change may reach the watcher before then.
     */
    private fun initView(v: View): View {
        v.findViewById<View>(R.id.verify_phone_layout).setBackgroundColor(ResourceManager.getBackgroundDefault(context))
        initHeader(v)
        initPhoneNumberView(v)
        initLogoutAndTryAgainView(v)
        initSaveButton(v)

        getActiveCoordinator().setToolbarDividerVisibility(View.INVISIBLE)

        return v
    }

    private fun initHeader(v: View) {
        headingView = v.findViewById<DefaultHeadingView?>(R.id.header).apply {
            setDividerStyle(2)
            contentDescription = AccessibilityHandler.get().callback.phoneUpdateHeadingCell
            setTitleContentDescription(AccessibilityHandler.get().callback.phoneUpdateHeadingTitle)
        }
    }

    private fun initPhoneNumberView(v: View) {
        phoneNumberView = v.findViewById(R.id.input_phone)
        phoneNumberView.apply {
            setHintText(getString("phone_number"))
            inputMenu.imeOptions = EditorInfo.IME_ACTION_DONE
            setInputType(InputType.TYPE_CLASS_PHONE)
            setInputContentDescription(AccessibilityHandler.get().callback.phoneUpdateInputField)
            setInputInfoContentDescription(AccessibilityHandler.get().callback.phoneUpdateTopLabel)
            setErrorTextContentDescription(AccessibilityHandler.get().callback.phoneUpdateBottomLabel)
            setContentDescriptionForEditTextIcon(AccessibilityHandler.get().callback.phoneUpdateClearButton)
            addOnTextChangeListener(phoneTextWatcher)
        }

        requestPhoneFieldFocus()
    }

    private fun requestPhoneFieldFocus() {
        // Focus the field now and show the keyboard after a short delay
        phoneNumberView.requestFocus()
        // The keyboard opens 300 ms after focus, on the main looper. showValidationError calls
        // this again, so every validation error refocuses the field and reopens the keyboard.
        Handler(Looper.getMainLooper()).postDelayed({ Utils.showKeyboard(context, phoneNumberView.inputMenu) }, DELAY_MILISS)
    }

    private fun initSaveButton(v: View) {
        saveButton = v.findViewById<MenuButton?>(R.id.save_button).apply {
            contentDescription = AccessibilityHandler.get().callback.phoneUpdateSaveButton
            setOnClickListener {
                // The raw text is sent with no checks here. The view model answers through
                // showValidationError, showProcessing, goToEnterCodeScreen or
                // onPhoneNumberUpdated.
                viewModel.onSendPhoneNumber(phoneNumberView.inputText)
            }
        }
    }

    /**
     * Every observer is tied to viewLifecycleOwner. They stop when the view is destroyed and are
     * registered again on each onViewCreated.
     */
    private fun observeData() {
        viewModel.headerTitle.observe(viewLifecycleOwner) { title ->
            headingView.setTitle(title)
        }

        viewModel.headerDescription.observe(viewLifecycleOwner) { description ->
            headingView.setDescription(description)
        }

        viewModel.buttonText.observe(viewLifecycleOwner) { text ->
            saveButton.setTitle(text)
        }

        viewModel.buttonEnabled.observe(viewLifecycleOwner) { enabled ->
            saveButton.isEnabled = enabled
        }

        viewModel.phoneNumber.observe(viewLifecycleOwner) { phone ->
            phoneNumberView.inputText = phone
        }

        viewModel.showValidationError.observe(viewLifecycleOwner) { errorText ->
            showValidationError(errorText)
        }

        // A false value maps to GONE rather than INVISIBLE, so the hidden prompt takes no layout
        // space.
        viewModel.logoutVisibility.observe(viewLifecycleOwner) { visibility ->
            logoutAndTryAgainTextView.visibility = if (visibility) View.VISIBLE else View.GONE
        }

        // The pair's first value is the processing flag and its second is the message.
        viewModel.showProcessing.observe(viewLifecycleOwner) { data ->
            showProcessing(data.first, data.second)
        }

        viewModel.showAuthError.observe(viewLifecycleOwner) { error ->
            showAuthError(error)
        }

        viewModel.showError.observe(viewLifecycleOwner) { error ->
            ErrorHelper.handleError(context, error)
        }

        viewModel.goToEnterCodeScreen.observe(viewLifecycleOwner) { phone ->
            getActiveCoordinator().goToVerifyPhoneEnterCode(phone)
        }

        viewModel.onPhoneNumberUpdated.observe(viewLifecycleOwner) { showSnackbar ->
            onPhoneNumberUpdated(showSnackbar)
        }

        viewModel.hideKeyboard.observe(viewLifecycleOwner) {
            Utils.hideKeyboard(activity)
        }
    }

    private fun showValidationError(error: String?) {
        phoneNumberView.setCustomError(error)
        requestPhoneFieldFocus()
    }

    private fun showProcessing(process: Boolean, message: String) {
        // The heading, input and save button go to BaseFragment's setProcessingBackground, along
        // with the save button as the first argument and the flag and message from the pair.
        val views = arrayOf(headingView, phoneNumberView, saveButton)
        setProcessingBackground(saveButton, process, message, views)
    }

    private fun showAuthError(error: VolleyError) {
        // Unlike the generic showError observer, this passes a callback that finishes the activity
        // through verifyCoordinator.
        ErrorHelper.handleError(context, error) {
            verifyCoordinator.finishActivity()
        }
    }

    private fun onPhoneNumberUpdated(showSnackbar: Boolean) {
        // The flag only decides whether the success toast appears. The activity finishes either
        // way and returns the activity's own intent with RESULT_OK.
        if (showSnackbar) {
            MenuToast.LENGTH_SHORT.makeText(
                context, getString("phone_changed"),
                Gravity.BOTTOM, ResourceManager.getSystemSuccess(context)
            )
        }
        getActiveCoordinator().finishActivity(Activity.RESULT_OK, activity?.intent)
    }

    /**
     * Any edit hides the logout prompt, whatever the new text is. Only the logoutVisibility
     * observer can show it again.
     */
    private val phoneTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            logoutAndTryAgainTextView.visibility = View.GONE
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    private fun initLogoutAndTryAgainView(v: View) {
        logoutAndTryAgainTextView = v.findViewById<MenuTextView?>(R.id.logout_and_try_again).apply {
            setTextColor(ResourceManager.getFontDefaultColor60(context))
            contentDescription = AccessibilityHandler.get().callback.verifyPhoneLogoutButtonCell
            // In phone auth or edit mode the text is empty, so the prompt shows nothing even when
            // visible.
            text = if (!viewModel.isPhoneAuthOrEditMode()) prepareLoginAndTryAgainString() else ""
            setOnClickListener {
                // logout takes two lambdas. The first notifies the active coordinator if it is a
                // VerifyCoordinator and clears the userId entry in crash logging. The second hands
                // off to authCoordinator.onLogout.
                coreModule.logout({
                    (activeCoordinator as? VerifyCoordinator)?.onLogout()
                    crashlyticsLogCallback.logCrashlyticsAdditionalData("userId", null)
                }, {
                    authCoordinator.onLogout()
                })
            }
        }
    }

    private fun prepareLoginAndTryAgainString(): CharSequence {
        val text = getString("dont_have_acces_to_this_account")
        // The localized string must contain the placeholder. The span range runs from its index to
        // that index plus 11, the length of the placeholder. For example, a placeholder at index
        // 20 gives the range 20 to 31.
        val placeholderStartIndex = text.indexOf(LOG_OUT_PLACEHOLDER)
        val placeholderEndIndex = placeholderStartIndex + LOG_OUT_PLACEHOLDER.length
        val loginAndTryAgainString = SpannableStringBuilder(text)
        loginAndTryAgainString.setSpan(
            ForegroundColorSpan(
                ResourceManager.getFontDefaultColor(context)
            ), placeholderStartIndex, placeholderEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        loginAndTryAgainString.setSpan(
            UnderlineSpan(),
            placeholderStartIndex, placeholderEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The placeholder range is colored and underlined first, and then replaced with the
        // localized "log_out" text.
        loginAndTryAgainString.replace(
            placeholderStartIndex, placeholderEndIndex, getString("log_out")
        )

        return loginAndTryAgainString
    }

    override fun onBackPressed(): Boolean {
        // The method returns true in both branches, so back is always consumed. Outside phone auth
        // or edit mode, pressing back does nothing.
        if (viewModel.isPhoneAuthOrEditMode()) {
            getActiveCoordinator().finishActivity()
        }

        return true
    }

    companion object {
        private const val BUNDLE_EDIT_MODE = "BUNDLE_EDIT_MODE"
        private const val LOG_OUT_PLACEHOLDER = "{{log_out}}"
        /**
         * This is the delay in milliseconds before requestPhoneFieldFocus opens the keyboard.
         */
        private const val DELAY_MILISS = 300L

        /**
         * The editMode value is stored under BUNDLE_EDIT_MODE and read back in onResume.
         */
        @JvmStatic
        fun newInstance(editMode: Boolean) = VerifyPhoneNumberFragment().apply {
            arguments = bundleOf(BUNDLE_EDIT_MODE to editMode)
        }
    }
}
