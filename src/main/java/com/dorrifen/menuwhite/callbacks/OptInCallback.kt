package com.dorrifen.menuwhite.callbacks

/**
 * The host app's marketing opt-in, handed to the registration view models.
 */
interface OptInCallback
