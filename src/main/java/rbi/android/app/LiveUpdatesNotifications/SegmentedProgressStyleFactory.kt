/*
 * Builds the segmented progress bar for an order's live-update notification. The track is three
 * segments whose colors come from the brand theme and the order's progress, with two markers at
 * the segment boundaries.
 */
package rbi.android.app.LiveUpdatesNotifications

import android.content.Context
import androidx.core.app.NotificationCompat
import rbi.android.app.LiveUpdatesNotifications.branding.BrandTheme

object SegmentedProgressStyleFactory {

    /**
     * A segment is active only once progress reaches its end position. For example, progress 50
     * gives active for threshold 33 and inactive for 66 and 100.
     */
    private fun buildSegmentColor(
        state: OrderState, theme: BrandTheme,
        thresholdProgress: Int
    ): Int {
        return if (state.progress >= thresholdProgress) theme.activeColor
        else theme.inactiveColor
    }

    fun build(
        context: Context, state: OrderState,
        theme: BrandTheme
    ): NotificationCompat.ProgressStyle {
        // Segment lengths 33+33+34 make a 100-unit track, so state.progress is read on that scale.
        // The points at 33 and 66 sit on the segment boundaries and keep the active color whatever
        // the progress.
        return NotificationCompat.ProgressStyle()
            .setProgressSegments(
                listOf(
                    NotificationCompat.ProgressStyle.Segment(33)
                        .setColor(buildSegmentColor(state, theme, 33)),
                    NotificationCompat.ProgressStyle.Segment(33)
                        .setColor(buildSegmentColor(state, theme, 66)),
                    NotificationCompat.ProgressStyle.Segment(34)
                        .setColor(buildSegmentColor(state, theme, 100)),
                )
            )
            .setProgressPoints(
                listOf(
                    NotificationCompat.ProgressStyle.Point(33)
                        .setColor(theme.activeColor),
                    NotificationCompat.ProgressStyle.Point(66)
                        .setColor(theme.activeColor),
                )
            )
            .setProgress(state.progress)
    }

}
