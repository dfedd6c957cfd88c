package com.dorrifen.menuwhite.fragments.tips

/**
 * Receives the tip the user chose, e.g. "USD 12.50".
 */
interface ITipsHandler {
    fun onTipsSelected(tips: String)
}
