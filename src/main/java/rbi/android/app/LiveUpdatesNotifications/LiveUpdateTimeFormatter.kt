/*
 * Converts order timestamps to displayed clock times and to epoch milliseconds, returning an empty
 * string or Long.MAX_VALUE when a value cannot be handled instead of throwing.
 */
package rbi.android.app.LiveUpdatesNotifications

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LiveUpdateTimeFormatter {
    private const val TIME_PATTERN = "hh:mm a"

    fun formatIsoTime(isoString: String?): String {
        return try {
            if (isoString.isNullOrBlank()) return ""

            // This path uses java.time, which needs API 26; older devices get an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val instant = Instant.parse(isoString)
                val date = Date.from(instant)
                val sdf = SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
                sdf.format(date)
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun formatEtaMinutes(etaMinutes: Int?): String {
        return if (etaMinutes == null) ""
        else {
            // Clock time ETA minutes from now in the device's time zone, e.g. 15 at 10:00 gives
            // "10:15 AM"; the Long literal keeps the product from overflowing Int.
            val millis = System.currentTimeMillis() + etaMinutes * 60_000L
            val sdf = SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
            sdf.format(Date(millis))
        }
    }

    fun createdAtMillis(createdAt: String): Long {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant.parse(createdAt).toEpochMilli()
            } else {
                // Older devices accept only whole-second UTC times ending in Z.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                sdf.parse(createdAt)?.time ?: Long.MAX_VALUE
            }
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }
}
