package com.dorrifen.menuwhite.callbacks

/**
 * The host app's crash log.
 */
interface CrashlyticsLogCallback {
    fun logCrashlyticsAdditionalData(key: String, value: String?)
}
