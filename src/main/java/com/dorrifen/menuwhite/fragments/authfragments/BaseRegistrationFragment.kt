package com.dorrifen.menuwhite.fragments.authfragments

import com.dorrifen.menuwhite.callbacks.OptInCallback
import com.dorrifen.menuwhite.fragments.BaseFragment

/**
 * Base of the registration screens, which also hand on the host's opt-in callback.
 */
abstract class BaseRegistrationFragment : BaseFragment() {
    protected val optInCallback get() = requireActivity() as OptInCallback
}
