/*
 * Checks the SDKs that start when the app's plugins load: Datadog with its tracking consent, the
 * Datadog telemetry logger, and mParticle. Each test launches MainActivity through
 * MainActivityTest, with either the default plugin config or a JSON config passed to launch. It
 * then inspects the SDK singletons directly. Those singletons outlive a single test, so stopSdks
 * clears both before each test runs.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datadog.android.Datadog;
import com.datadog.android.core.InternalSdkCore;
import com.datadog.android.log.Logger;
import com.datadog.android.log.internal.logger.LogHandler;
import com.datadog.android.privacy.TrackingConsent;
import com.getcapacitor.JSObject;
import com.mparticle.MParticle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rbi.android.app.LiveUpdates.DatadogLogger;

/** DatadogPlugin, DatadogLogger's telemetry, and MParticleProviderPlugin: the SDKs the plugins start on load. */
@RunWith(RobolectricTestRunner.class)
public class DatadogPluginTest {

    /**
     * Runs before every test, because Datadog and mParticle keep static instances across tests in
     * the same JVM.
     */
    @Before
    public void stopSdks() {
        try {
            Datadog.stopInstance();
        } catch (IllegalArgumentException startedUnderAnEarlierTestsApplication) {
            // Its receiver belonged to that application; the instance is gone all the same.
        }
        MParticle.setInstance(null);
    }

    /**
     * Reads the consent from the running Datadog core. The cast to InternalSdkCore needs Datadog
     * to be initialized.
     */
    static TrackingConsent consent() {
        return ((InternalSdkCore) Datadog.getInstance()).getTrackingConsent();
    }

    @Test
    public void loadStartsDatadogAndTheConsentSetIsAppliedAndReadByTheNextStart() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        assertTrue(Datadog.isInitialized());
        // Consent stays PENDING until the web layer sets it.
        assertEquals(TrackingConsent.PENDING, consent());
        // LiveUpdatesPlugin's load telemetry reached the Datadog logger (its logcat output, under the logger's service).
        assertTrue(ShadowLog.getLogsForTag("native-app").stream().anyMatch(l -> l.msg.equals("live_updates_plugin_loaded")));

        // The web strings notGranted and granted map to NOT_GRANTED and GRANTED.
        assertNotNull(WebCall.call(activity.getBridge(), "DatadogPlugin", "setTrackingConsent",
            new JSObject().put("trackingConsent", "notGranted")).resolved);
        assertEquals(TrackingConsent.NOT_GRANTED, consent());
        WebCall.call(activity.getBridge(), "DatadogPlugin", "setTrackingConsent", new JSObject().put("trackingConsent", "granted"));
        assertEquals(TrackingConsent.GRANTED, consent());

        // After a stop and a fresh launch, the consent set last is GRANTED again, so the plugin
        // reads it back when it starts Datadog.
        Datadog.stopInstance();
        MainActivityTest.launch();
        assertEquals(TrackingConsent.GRANTED, consent());
    }

    @Test
    public void withoutEnabledOrMParticleCredentialsNothingStarts() throws Exception {
        // enabled false keeps Datadog off even with a client token and a log level. An mParticle
        // config holding only a key does not start mParticle.
        MainActivityTest.launch(new JSONObject()
            .put("DatadogPlugin", new JSONObject().put("enabled", false).put("androidClientToken", "pub0").put("logLevel", "debug"))
            .put("MParticleProviderPlugin", new JSONObject().put("key", "k")));

        assertFalse(Datadog.isInitialized());
        assertNull(MParticle.getInstance());
    }

    @Test
    public void startsWithoutALogLevel() throws Exception {
        // A config with enabled and a client token but no logLevel must still start Datadog.
        MainActivityTest.launch(new JSONObject().put("DatadogPlugin", new JSONObject().put("enabled", true).put("androidClientToken", "pub0")));

        assertTrue(Datadog.isInitialized());
    }

    @Test
    public void concurrentTelemetryEventsKeepTheirOwnAttributes() throws Exception {
        // Keyed by log message, so each thread's attributes can be checked on their own.
        Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();
        CountDownLatch firstLogging = new CountDownLatch(1);
        CountDownLatch secondLogged = new CountDownLatch(1);
        // Datadog's logger, writing through a handler that holds the first event while another thread logs.
        Field ddLogger = DatadogLogger.class.getDeclaredField("ddLogger");
        ddLogger.setAccessible(true);
        // ddLogger is static (set on null), so every DatadogLogger caller writes through this
        // handler until the finally block clears it.
        ddLogger.set(null, new Logger(new LogHandler() {
            @Override
            public void handleLog(int level, String message, Throwable error, Map<String, ?> attributes, Set<String> tags, Long time) {
                events.put(message, new TreeMap<>(attributes));
                // The first event holds the handler for up to one second until the second has been
                // logged, so the two logTelemetry calls overlap. Any attribute state shared
                // between the calls would show up as mixed maps.
                if (message.equals("first")) {
                    firstLogging.countDown();
                    try {
                        secondLogged.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                } else {
                    secondLogged.countDown();
                }
            }

            // This overload records nothing; these telemetry calls are seen through the Throwable
            // overload above.
            @Override
            public void handleLog(int level, String message, String errorKind, String errorMessage, String errorStacktrace,
                                  Map<String, ?> attributes, Set<String> tags, Long time) {
            }
        }));
        try {
            Thread first = new Thread(() -> DatadogLogger.logTelemetry("first", null, Map.of("a", "1")));
            first.start();
            // The second thread starts only once the first is inside the handler, so the two calls
            // really run together.
            firstLogging.await(10, TimeUnit.SECONDS);
            Thread second = new Thread(() -> DatadogLogger.logTelemetry("second", null, Map.of("b", "2")));
            second.start();
            first.join();
            second.join();
        } finally {
            // Resets the static logger so later tests do not write through this handler.
            ddLogger.set(null, null);
        }

        // Each event holds only its own attribute plus platform=android. TreeMap sorts the keys,
        // so the string is stable.
        assertEquals("{a=1, platform=android}", events.get("first").toString());
        assertEquals("{b=2, platform=android}", events.get("second").toString());
    }

    @Test
    public void mParticleStartsFromItsPluginConfig() {
        // The default launch config carries the mParticle settings, so mParticle starts.
        MainActivityTest.launch();

        assertNotNull(MParticle.getInstance());
    }
}
