package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datadog.android.Datadog;
import com.datadog.android.core.InternalSdkCore;
import com.datadog.android.privacy.TrackingConsent;
import com.getcapacitor.JSObject;
import com.mparticle.MParticle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** DatadogPlugin, DatadogLogger's telemetry, and MParticleProviderPlugin: the SDKs the plugins start on load. */
@RunWith(RobolectricTestRunner.class)
public class DatadogPluginTest {

    @Before
    public void stopSdks() {
        try {
            Datadog.stopInstance();
        } catch (IllegalArgumentException startedUnderAnEarlierTestsApplication) {
            // Its receiver belonged to that application; the instance is gone all the same.
        }
        MParticle.setInstance(null);
    }

    static TrackingConsent consent() {
        return ((InternalSdkCore) Datadog.getInstance()).getTrackingConsent();
    }

    @Test
    public void loadStartsDatadogAndTheConsentSetIsAppliedAndReadByTheNextStart() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        assertTrue(Datadog.isInitialized());
        assertEquals(TrackingConsent.PENDING, consent());
        // LiveUpdatesPlugin's load telemetry reached the Datadog logger (its logcat output, under the logger's service).
        assertTrue(ShadowLog.getLogsForTag("native-app").stream().anyMatch(l -> l.msg.equals("live_updates_plugin_loaded")));

        assertNotNull(WebCall.call(activity.getBridge(), "DatadogPlugin", "setTrackingConsent",
            new JSObject().put("trackingConsent", "notGranted")).resolved);
        assertEquals(TrackingConsent.NOT_GRANTED, consent());
        WebCall.call(activity.getBridge(), "DatadogPlugin", "setTrackingConsent", new JSObject().put("trackingConsent", "granted"));
        assertEquals(TrackingConsent.GRANTED, consent());

        Datadog.stopInstance();
        MainActivityTest.launch();
        assertEquals(TrackingConsent.GRANTED, consent());
    }

    @Test
    public void withoutEnabledOrMParticleCredentialsNothingStarts() throws Exception {
        MainActivityTest.launch(new JSONObject()
            .put("DatadogPlugin", new JSONObject().put("enabled", false).put("androidClientToken", "pub0").put("logLevel", "debug"))
            .put("MParticleProviderPlugin", new JSONObject().put("key", "k")));

        assertFalse(Datadog.isInitialized());
        assertNull(MParticle.getInstance());
    }

    @Test
    public void mParticleStartsFromItsPluginConfig() {
        MainActivityTest.launch();

        assertNotNull(MParticle.getInstance());
    }
}
