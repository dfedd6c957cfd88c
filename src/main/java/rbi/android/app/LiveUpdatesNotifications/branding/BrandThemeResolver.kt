/*
 * Maps a brand code and an order state string to the icons and colors used by live-update
 * notifications. Only "bk" and "plk" are matched explicitly, and any other brand code falls back
 * to the fhs resources and colors.
 */
package rbi.android.app.LiveUpdatesNotifications.branding

import rbi.android.app.LiveUpdatesNotifications.LiveUpdateConstants
import rbi.android.app.R

object BrandThemeResolver {

    /**
     * Only the large icon depends on state. The exact, case-sensitive string "DELIVERED" selects
     * the tick drawable, and any other state keeps the brand's notify drawable. The small icon is
     * the same for every brand.
     */
    fun resolve(brand: String, state: String): BrandTheme = when (brand) {
        "bk" -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_bk else R.drawable.ic_notify_bk,
            // #FF8732
            activeColor = LiveUpdateConstants.Colors.ACTIVE_BK,
            inactiveColor = LiveUpdateConstants.Colors.INACTIVE_BK,
        )

        "plk" -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_plk else R.drawable.ic_notify_plk,
            // #FF7D00
            activeColor = LiveUpdateConstants.Colors.ACTIVE_PLK,
            inactiveColor = LiveUpdateConstants.Colors.INACTIVE_PLK,
        )

        else -> BrandTheme(
            brand = brand,
            smallIcon = R.drawable.ic_stat_notify,
            largeIcon = if (state == "DELIVERED") R.drawable.ic_tick_fhs else R.drawable.ic_notify_fhs,
            // #C40000
            activeColor = LiveUpdateConstants.Colors.ACTIVE_FHS,
            inactiveColor = LiveUpdateConstants.Colors.INACTIVE_FHS,
        )
    }

}
