package com.dorrifen.menuwhite.callbacks

/**
 * The host app's analytics, handed to the view models.
 */
interface AnalyticsCallback
