/*
 * Tests the Live Activity plugin, which turns order updates from the web layer and Braze
 * live-update pushes into ongoing progress notifications. Calls go through onAndroid16, which
 * raises SDK_INT to 36 for the call and puts 35 back after it. A listener on live_update_prefs
 * also resets it to 35 as soon as the plugin stores an order, so the notification is then built
 * under 35. Each test starts with no LiveUpdateManagerProvider instance and in UTC, so 10:00Z
 * prints as 10:00 AM. It reads what was posted from the shadow NotificationManager.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.braze.Braze;
import com.braze.IBrazeNotificationFactory;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.models.push.BrazeNotificationPayload;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.TimeZone;

import rbi.android.app.LiveUpdatesNotifications.BrazeLiveUpdateFactory;
import rbi.android.app.LiveUpdatesNotifications.LiveUpdateManagerProvider;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityPluginTest {
    /** The host runs SDK 35: once the call has stored its order, the notification is built by that framework. */
    private static final SharedPreferences.OnSharedPreferenceChangeListener BACK_TO_35 =
        (prefs, key) -> ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Saved at construction and put back after each test, since launch switches the default zone
     * to UTC.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Bridge bridge;

    @Before
    public void launch() {
        // Clears the provider's static instance so each test's launch gets a new manager.
        ReflectionHelpers.setStaticField(LiveUpdateManagerProvider.class, "instance", null);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        bridge = MainActivityTest.launch().get().getBridge();
        app.getSharedPreferences("live_update_prefs", 0).registerOnSharedPreferenceChangeListener(BACK_TO_35);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Runs on Android 16 (API 36), past the gates. */
    private static <T> T onAndroid16(Callable<T> action) throws Exception {
        // SDK_INT is a static field set by reflection; the finally block restores 35 even if the
        // call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        try {
            return action.call();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private WebCall call(String method, JSObject data) throws Exception {
        return onAndroid16(() -> WebCall.call(bridge, "LiveActivityPlugin", method, data));
    }

    /**
     * An order as the web app sends it: ETA 15 minutes, plus the short texts the notification
     * uses. In orderPlacedAt, {time} is filled with the creation time.
     */
    private static JSObject order(String id, String status, String createdAt) {
        return new JSObject().put("orderId", id).put("status", status).put("brand", "bk").put("createdAt", createdAt)
            .put("serviceMode", "DELIVERY").put("orderNumber", "42").put("eta", 15)
            .put("contentMessages", new JSObject().put("orderPreparingShort", "Preparing").put("orderWayShort", "On its way")
                .put("orderPlacedAt", "Placed at {time}").put("etaShort", "ETA").put("driverPinShort", "PIN"));
    }

    /** The ETA is the clock time that many minutes after the call. */
    private static void assertEtaSubText(int minutes, long before, Notification n) {
        // Accepts the time measured from either end of the call, since the minute can turn during
        // it. For example, a start at 10:59:59 plus 15 minutes gives 11:14 AM, while the later
        // clock may give 11:15 AM.
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String text = n.extras.getString(Notification.EXTRA_SUB_TEXT);
        assertTrue(text, text.equals("ETA " + clock.format(before + minutes * 60_000L))
            || text.equals("ETA " + clock.format(System.currentTimeMillis() + minutes * 60_000L)));
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void startActivityPostsTheOrdersNotification() throws Exception {
        long before = System.currentTimeMillis();
        // DRIVER_AT_STORE is shown with the Preparing title. Its creation time 10:00Z prints as
        // 10:00 AM.
        assertEquals(true, call("startActivity", order("o1", "DRIVER_AT_STORE", "2025-01-01T10:00:00Z")).resolved.get("success"));

        Notification n = posted().get(0);
        assertEquals("live_updates_channel", n.getChannelId());
        assertEquals("Preparing", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Placed at 10:00 AM", n.extras.getString(Notification.EXTRA_TEXT));
        assertEtaSubText(15, before, n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationCompat.ProgressStyle style = (NotificationCompat.ProgressStyle) NotificationCompat.Style.extractStyleFromNotification(n);
        // Progress for this status is 33. The first of three segments is opaque, and the other two
        // have the same colour at alpha 0x66.
        assertEquals(33, style.getProgress());
        int[] colours = style.getProgressSegments().stream().mapToInt(NotificationCompat.ProgressStyle.Segment::getColor).toArray();
        assertEquals(0xFFFF8732, colours[0]);
        assertEquals(0x66FF8732, colours[1]);
        assertEquals(0x66FF8732, colours[2]);
    }

    @Test
    public void callsAreRejectedBelowAndroid16AndForEachMissingArgument() throws Exception {
        // Called without onAndroid16, the host's SDK 35 makes the version check reject even this
        // full order.
        assertEquals("Live Updates are supported only on Android 16+",
            WebCall.call(bridge, "LiveActivityPlugin", "startActivity", order("o1", "DRIVER_AT_STORE", "")).rejected.getString("message"));
        // Each pair is a field removed from an otherwise full order, with the message the call
        // rejects with.
        String[][] missing = {{"orderId", "Invalid or missing 'orderId'"}, {"status", "Invalid or missing 'status'"},
            {"brand", "Invalid or missing 'brand'"}, {"createdAt", "Invalid or missing 'createdAt'"},
            {"serviceMode", "Missing serviceMode"}, {"orderNumber", "Missing orderNumber"}};
        for (String[] m : missing) {
            JSObject data = order("o1", "DRIVER_AT_STORE", "");
            data.remove(m[0]);
            assertEquals(m[1], call("startActivity", data).rejected.getString("message"));
        }
        // None of the rejected calls posted a notification.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aSixthOrderEvictsTheOldestForGood() throws Exception {
        // o1 to o6 are created at 11, 12, 13, 10, 15 and 16 o'clock. Only five are kept, so o4,
        // the oldest by createdAt, is evicted.
        for (int i = 1; i <= 6; i++) {
            // o4 is the oldest, though not the first started
            call("startActivity", order("o" + i, "DRIVER_AT_STORE", "2025-01-01T1" + (i == 4 ? 0 : i) + ":00:00Z"));
        }
        assertEquals(5, posted().size());
        // Restarting the evicted o4 with a new status must post nothing.
        call("startActivity", order("o4", "ORDER_PICKED_UP", "2025-01-01T10:00:00Z"));
        // a new order older than the five is the one evicted
        call("startActivity", order("o0", "ORDER_PICKED_UP", "2025-01-01T09:00:00Z"));
        assertEquals(5, posted().size());
        // Every title is still Preparing, so neither ORDER_PICKED_UP start was shown.
        for (Notification n : posted()) {
            assertEquals("Preparing", n.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void aSwipedNotificationIsNotShownAgain() throws Exception {
        call("startActivity", order("o1", "DRIVER_AT_STORE", "2025-01-01T10:00:00Z"));
        Notification n = posted().get(0);
        // Cancels the posted notifications and fires the delete intent, as a swipe does. Idling
        // the looper lets the plugin handle it.
        notifications.cancelAll();
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // A later update for the swiped order posts nothing.
        call("startActivity", order("o1", "ORDER_PICKED_UP", "2025-01-01T10:00:00Z"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void updateLanguageReRendersActiveOrders() throws Exception {
        call("startActivity", order("o1", "DRIVER_AT_STORE", "2025-01-01T10:00:00Z"));

        // Only orderPreparingShort is replaced, and the active order is drawn again with the new
        // title.
        WebCall res = call("updateLanguage", new JSObject().put("rtl", true)
            .put("contentMessages", new JSObject().put("orderPreparingShort", "En préparation")));
        assertEquals(true, res.resolved.get("success"));
        assertEquals("En préparation", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Without contentMessages the call resolves with success false rather than rejecting.
        assertEquals(false, call("updateLanguage", new JSObject()).resolved.get("success"));
    }

    private BrazeNotificationPayload push(String... keyValues) {
        Bundle extras = new Bundle();
        // keyValues is read in pairs, key then value; an odd count overruns the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.putString(keyValues[i], keyValues[i + 1]);
        }
        Bundle push = new Bundle();
        // t is set to Deals, which a regular push shows as its title.
        push.putString("t", "Deals");
        return new BrazeNotificationPayload(push, extras, app, new BrazeConfigurationProvider(app));
    }

    @Test
    public void brazeLiveUpdatePushesUpdateTheStartedOrder() throws Exception {
        // After launch, Braze's custom factory is BrazeLiveUpdateFactory. A push without
        // live_update still yields an ordinary notification titled Deals.
        IBrazeNotificationFactory factory = Braze.getCustomBrazeNotificationFactory();
        assertTrue(factory instanceof BrazeLiveUpdateFactory);
        assertEquals("Deals", factory.createNotification(push()).extras.getString(Notification.EXTRA_TITLE));

        call("startActivity", order("o1", "DRIVER_AT_STORE", "2025-01-01T10:00:00Z"));
        // A live-update push returns null, so Braze posts nothing of its own. COMMITTED leaves the
        // title at Preparing.
        assertNull(onAndroid16(() -> factory.createNotification(push("live_update", "true", "activity_id", "o1", "status", "COMMITTED"))));
        assertEquals("Preparing", posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        long before = System.currentTimeMillis();
        // ORDER_PICKED_UP with eta 30 and pincode 1234 gives the title On its way, a PIN line
        // above the placed time, and an ETA 30 minutes on.
        assertNull(onAndroid16(() -> factory.createNotification(push("live_update", "true", "activity_id", "o1",
            "status", "ORDER_PICKED_UP", "eta", "30", "pincode", "1234"))));
        Notification n = posted().get(0);
        assertEquals("On its way", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PIN - 1234\nPlaced at 10:00 AM", n.extras.getString(Notification.EXTRA_TEXT));
        assertEtaSubText(30, before, n);
        // The push replaced o1's notification instead of adding a second one.
        assertEquals(1, posted().size());
    }
}
