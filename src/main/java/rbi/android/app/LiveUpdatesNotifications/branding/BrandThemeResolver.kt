package rbi.android.app.LiveUpdatesNotifications.branding

import rbi.android.app.R

object BrandThemeResolver {

    /**
     * Brands other than "bk" and "plk" get the fhs theme. The tick icon is used only for the exact
     * state "DELIVERED". Inactive colours are the active colour at alpha 0x66, about 40%.
     */
    fun resolve(brand: String, state: String): BrandTheme = when (brand) {
        "bk" -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_bk else R.drawable.ic_notify_bk,
            // #FF8732
            activeColor = 0xFFFF8732.toInt(),
            inactiveColor = 0x66FF8732,
        )

        "plk" -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_plk else R.drawable.ic_notify_plk,
            // #FF7D00
            activeColor = 0xFFFF7D00.toInt(),
            inactiveColor = 0x66FF7D00,
        )

        else -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_fhs else R.drawable.ic_notify_fhs,
            // #C40000
            activeColor = 0xFFC40000.toInt(),
            inactiveColor = 0x66C40000,
        )
    }

}
