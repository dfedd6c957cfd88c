/*
 * Shows the screen that follows a successful registration with a referral. It inflates a layout,
 * fills the image, title, description and button from brand assets and string keys, and sends
 * button taps to the referral view model. When that view model's onLoginOrRegistrationComplete
 * emits, the fragment passes control to authCoordinator.onRegistrationComplete(). The
 * AuthViewModel is scoped to the activity, so the referral view model receives the same instance
 * that other requests from that activity get.
 */
package com.dorrifen.menuwhite.fragments.authfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.dorrifen.menuwhite.R
import com.dorrifen.menuwhite.viewmodels.auth.AuthViewModel
import com.dorrifen.menuwhite.viewmodels.auth.AuthViewModelFactory
import com.dorrifen.menuwhite.viewmodels.auth.RegistrationReferralsViewModel
import com.dorrifen.menuwhite.viewmodels.auth.RegistrationReferralsViewModelFactory
import com.dorrifen.menuwhite.views.elements.buttons.MenuButton
import com.dorrifen.menuwhite.views.elements.imageview.MenuImageView
import com.dorrifen.menuwhite.views.elements.textviews.MenuTextView
import com.dorrifen.menuwhite.utils.DrawablesUtil
import com.dorrifen.menuwhite.utils.ResourceManager
import com.dorrifen.sdk.brandresources.BrandResourceManager

class RegistrationReferralsSuccessFragment : BaseRegistrationFragment() {

    private lateinit var successImage: MenuImageView
    private lateinit var btnGotIt: MenuButton
    private lateinit var tvTitle: MenuTextView
    private lateinit var tvDescription: MenuTextView

    /**
     * Because the owner is the activity, this instance is shared across the activity. The lazy
     * delegate defers requireActivity() until first use, which must come after the fragment is
     * attached.
     */
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(
            requireActivity(), AuthViewModelFactory()
        ).get(AuthViewModel::class.java)
    }

    /**
     * Scoped to this fragment. The factory receives the shared auth view model and the
     * collaborators from the base class, so the first access must also wait until the fragment is
     * attached.
     */
    private val viewModel: RegistrationReferralsViewModel by lazy {
        ViewModelProvider(
            this,
            RegistrationReferralsViewModelFactory(
                requireActivity().application,
                authViewModel,
                coreModule,
                analyticsCallback,
                optInCallback,
                crashlyticsLogCallback,
                stringResources
            )
        ).get(RegistrationReferralsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val rootView = inflater.inflate(R.layout.fragment_registration_referral_success, container, false)
        // Calling initView here means every lateinit view is assigned before onViewCreated
        // attaches the observer.
        return initView(rootView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeViewModel()
    }

    private fun observeViewModel()
    {
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // coordinator is never called for a dead view.
        viewModel.onLoginOrRegistrationComplete.observe(viewLifecycleOwner) {
            authCoordinator.onRegistrationComplete()
        }
    }

    private fun initView(rootView: View): View
    {
        rootView.setBackgroundColor(ResourceManager.getBackgroundDefault(context))

        successImage = rootView.findViewById(R.id.successImage)
        // Both the brand asset looked up by key and a drawable from DrawablesUtil are passed in,
        // and setImage decides which one appears.
        successImage.setImage(
            BrandResourceManager.get().getAsset(
                context,
                "referral_instructions"
            ),
            DrawablesUtil.getIllustrationReferralInstructions(context)
        )

        btnGotIt = rootView.findViewById(R.id.btnGotIt)
        btnGotIt.setTitle(getString("got_it_button"))

        tvTitle = rootView.findViewById(R.id.tvTitle)
        tvTitle.setTextViewStyle(0)
        tvTitle.text = getString("hooray")

        tvDescription = rootView.findViewById(R.id.tvDescription)
        tvDescription.setTextViewStyle(16)
        tvDescription.text = getString("referral_account_created")

        // The tap only notifies the view model; navigation happens later, through the observer in
        // observeViewModel.
        btnGotIt.setOnClickListener {
            viewModel.onClickGotIt()
        }

        return rootView
    }
}
