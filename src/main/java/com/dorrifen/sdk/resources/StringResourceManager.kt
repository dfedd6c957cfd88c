package com.dorrifen.sdk.resources

import android.annotation.SuppressLint
import android.content.Context

/**
 * The app's strings by key (the string resource's name). Set up with [init] by the host.
 */
class StringResourceManager private constructor(private val context: Context) {

    /**
     * The string named [key], or the key itself when there is none.
     */
    @SuppressLint("DiscouragedApi")
    fun getString(key: String): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) key else context.getString(id)
    }

    companion object {
        private var instance: StringResourceManager? = null

        @JvmStatic
        fun init(context: Context) {
            instance = StringResourceManager(context.applicationContext)
        }

        @JvmStatic
        fun get(): StringResourceManager = instance ?: error("StringResourceManager.init was not called")
    }
}
