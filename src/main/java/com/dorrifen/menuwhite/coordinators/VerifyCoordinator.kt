package com.dorrifen.menuwhite.coordinators

/**
 * Coordinator of the verify phone flow.
 */
interface VerifyCoordinator : Coordinator {
    fun onLogout()
}
