/*
 * Checks the order live-update rules. Status strings map to an OrderState per service mode,
 * LiveUpdateTextProvider picks localized texts, and LiveUpdateTimeFormatter handles absent or
 * unparseable times. The last test checks the notification the manager posts for final states. The
 * first three tests call the Kotlin objects through INSTANCE and Companion directly. The last runs
 * under Robolectric and reads the posted Notification from the shadow NotificationManager.
 */
package rbi.android.app.LiveUpdatesNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateRulesTest {

    /**
     * Builds the state as the app does: the mode string becomes a ServiceMode first, and the
     * status is then read against that mode.
     */
    private static OrderState state(String status, String mode) {
        return OrderState.Companion.from(status, ServiceMode.Companion.from(mode));
    }

    @Test
    public void statusesMapByServiceMode() {
        // Mode names match regardless of case, so "pickup" and "PICKUP" both read as pickup.
        assertEquals(OrderState.ORDER_PREPARING, state("PREPARING", "pickup"));
        assertEquals(OrderState.OUT_FOR_DELIVERY, state("PREPARED", "PICKUP"));
        assertEquals(OrderState.DELIVERED, state("DONE", "PICKUP"));
        assertEquals(OrderState.CANCELLED, state("CANCELED", "PICKUP"));
        // Each mode reads only its own status names. ORDER_CANCELLED is not one of pickup's, so it
        // is expected to come out as ORDER_CONFIRMED. CANCELED under an unknown mode does the same
        // below.
        assertEquals(OrderState.ORDER_CONFIRMED, state("ORDER_CANCELLED", "PICKUP"));

        assertEquals(OrderState.DELIVERED, state("ORDER_DROPPED_OFF", "DELIVERY"));
        assertEquals(OrderState.CANCELLED, state("ORDER_ABANDONED", "DELIVERY"));
        assertEquals(OrderState.ORDER_CONFIRMED, state("DRIVER_UNASSIGNED", "DELIVERY"));
        // an unknown mode maps as a delivery
        assertEquals(OrderState.CANCELLED, state("ORDER_ERROR", "CATERING"));
        assertEquals(OrderState.ORDER_CONFIRMED, state("CANCELED", "CATERING"));
    }

    @Test
    public void textsFollowServiceModeAndState() {
        Map<String, String> m = new HashMap<>();
        m.put("orderWillBeReadySoon", "Ready soon");
        m.put("orderIsReady", "Ready");
        m.put("orderNumberLabel", "Order");
        m.put("orderPlacedAt", "Placed at {time}");
        m.put("orderTimeShort", "Enjoy");
        m.put("orderPicked", "Picked up");
        m.put("orderCancelled", "Cancelled");

        assertEquals("Ready soon", LiveUpdateTextProvider.INSTANCE.title(OrderState.ORDER_PREPARING, "PICKUP", m));
        assertEquals("Ready", LiveUpdateTextProvider.INSTANCE.title(OrderState.OUT_FOR_DELIVERY, "PICKUP", m));
        // With no service mode the title is the empty string, not null, even though the map holds
        // texts.
        assertEquals("", LiveUpdateTextProvider.INSTANCE.title(OrderState.ORDER_PREPARING, null, m));

        // The created-at value cannot be parsed, so {time} is replaced by nothing and "Placed at "
        // is left trailing. The order number follows the label after " - ".
        assertEquals("Order - 42\nPlaced at ", LiveUpdateTextProvider.INSTANCE.subtitle(
            OrderState.ORDER_CONFIRMED, "not a date", null, "42", "PICKUP", m));
        // For a delivered order the mode picks the key: orderTimeShort for delivery, orderPicked
        // for pickup.
        assertEquals("Enjoy", LiveUpdateTextProvider.INSTANCE.subtitle(OrderState.DELIVERED, null, "1234", "42", "DELIVERY", m));
        assertEquals("Picked up", LiveUpdateTextProvider.INSTANCE.subtitle(OrderState.DELIVERED, null, null, "42", "PICKUP", m));
        assertEquals("Cancelled", LiveUpdateTextProvider.INSTANCE.subtitle(OrderState.CANCELLED, null, "1234", null, "DELIVERY", m));
        // With no texts at all the subtitle is null, unlike title, which gives an empty string.
        assertNull(LiveUpdateTextProvider.INSTANCE.subtitle(OrderState.ORDER_CONFIRMED, null, null, null, "DELIVERY",
            Collections.emptyMap()));
    }

    @Test
    public void missingOrUnparseableTimesGiveNoText() {
        assertEquals("", LiveUpdateTimeFormatter.INSTANCE.formatEtaMinutes(null));
        assertEquals("", LiveUpdateTimeFormatter.INSTANCE.formatIsoTime(null));
        // A time with no date is not parsed and yields Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, LiveUpdateTimeFormatter.INSTANCE.createdAtMillis("10:00"));
    }

    @Test
    public void finalStatesTimeOutAndCancelledShowsNoProgress() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the provider's cached manager, so get(app) builds one for this test's Application
        // instead of returning one from an earlier test.
        ReflectionHelpers.setStaticField(LiveUpdateManagerProvider.class, "instance", null);
        LiveUpdateNotificationManager manager = LiveUpdateManagerProvider.INSTANCE.get(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Map<String, String> m = Collections.singletonMap("orderCompleted", "Done");

        manager.startOrUpdate("p1", "DONE", "plk", 5, m, false, "2025-01-01T10:00:00Z", "PICKUP", "7", null);
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Done", done.extras.getString(Notification.EXTRA_TITLE));
        // Masking both flags checks in one comparison that auto-cancel is set and ongoing is
        // cleared.
        assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
        // A final state expires after 15 minutes: 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, done.getTimeoutAfter());
        assertEquals(100, ((NotificationCompat.ProgressStyle) NotificationCompat.Style.extractStyleFromNotification(done)).getProgress());

        // The id "p1" is the same, so the cancelled update replaces the done one at index 0. It is
        // expected to carry no style and so no progress bar.
        manager.startOrUpdate("p1", "CANCELED", "plk", 5, m, false, "2025-01-01T10:00:00Z", "PICKUP", "7", null);
        assertNull(NotificationCompat.Style.extractStyleFromNotification(shadowOf(notifications).getAllNotifications().get(0)));
    }
}
