/*
 * A brand's notification icon resource IDs and its active and inactive progress colors.
 */
package rbi.android.app.LiveUpdatesNotifications.branding

data class BrandTheme(
    val brand: String,
    val smallIcon: Int,
    val largeIcon: Int,
    val activeColor: Int,
    val inactiveColor: Int,
)
