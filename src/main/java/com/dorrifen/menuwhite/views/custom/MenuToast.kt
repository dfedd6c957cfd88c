/*
 * Shows a toast whose view is a plain TextView on a solid background colour, placed by the given
 * gravity with no offset; a null context shows nothing.
 */
package com.dorrifen.menuwhite.views.custom

import android.content.Context
import android.widget.TextView
import android.widget.Toast

/**
 * A toast in a given colour.
 */
enum class MenuToast(private val duration: Int) {
    LENGTH_SHORT(Toast.LENGTH_SHORT);

    @Suppress("DEPRECATION")
    fun makeText(context: Context?, text: String, gravity: Int, color: Int) {
        context ?: return
        Toast(context).apply {
            duration = this@MenuToast.duration
            setGravity(gravity, 0, 0)
            view = TextView(context).apply {
                this.text = text
                setBackgroundColor(color)
            }
        }.show()
    }
}
