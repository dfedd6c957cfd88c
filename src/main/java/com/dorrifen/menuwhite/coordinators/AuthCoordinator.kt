package com.dorrifen.menuwhite.coordinators

/**
 * Coordinator of login and registration.
 */
interface AuthCoordinator {
    fun onLogout()
    fun onRegistrationComplete()
}
