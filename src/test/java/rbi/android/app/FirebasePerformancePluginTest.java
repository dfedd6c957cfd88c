/*
 * Drives the Firebase Performance plugin from the web side, using one trace named checkout, and
 * checks each answer. The call helper adds traceName to every request. It also turns a rejection
 * into a JSObject with a rejected message, so each assertion compares one object. In the first
 * test, stopping the trace also logs an mParticle event carrying the trace name and its duration,
 * which an SdkListener collects.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.mparticle.MPEvent;
import com.mparticle.MParticle;
import com.mparticle.SdkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FirebasePerformancePluginTest {
    Bridge bridge;

    JSObject call(String method, JSObject data) throws Exception {
        // traceName is put into the caller's JSObject itself, so the passed data is changed.
        WebCall call = WebCall.call(bridge, "FirebasePerformancePlugin", method, data.put("traceName", "checkout"));
        return call.rejected != null ? new JSObject().put("rejected", call.rejected.getString("message")) : call.resolved;
    }

    @Test
    public void aTraceRunsThroughFirebaseAndItsDurationGoesToMParticle() throws Exception {
        // mParticle's developer listener, switched on as on a device (adb shell setprop debug.mparticle.listener <package>).
        ShadowSystemProperties.override("debug.mparticle.listener", "rbi.android.app");
        MainActivity activity = MainActivityTest.launch().get();
        bridge = activity.getBridge();
        List<MPEvent> logged = new CopyOnWriteArrayList<>();
        // Collects every MPEvent among the arguments of each mParticle API call, into a list that
        // is safe to add to from any thread.
        MParticle.addListener(activity, new SdkListener() {
            @Override
            public void onApiCalled(String api, List<Object> objects, boolean external) {
                objects.stream().filter(o -> o instanceof MPEvent).forEach(o -> logged.add((MPEvent) o));
            }
        });

        assertEquals("{}", call("startTrace", new JSObject()).toString());
        assertEquals("{}", call("setTraceAttribute", new JSObject().put("attribute", "store").put("value", "12")).toString());
        // The attribute value comes back as the same string.
        assertEquals("12", call("getTraceAttribute", new JSObject().put("attribute", "store")).getString("value"));
        call("removeTraceAttribute", new JSObject().put("attribute", "store"));
        // Once removed, reading the attribute rejects with the exception's simple class name.
        assertEquals("AttributeNotFoundException", call("getTraceAttribute", new JSObject().put("attribute", "store")).getString("rejected"));
        assertEquals("{}", call("incrementMetric", new JSObject().put("metricName", "items").put("delta", 2)).toString());
        assertEquals("{}", call("stopTrace", new JSObject()).toString());

        MPEvent event = logged.get(0);
        assertEquals("Firebase Performance Trace", event.getEventName());
        assertEquals("checkout", event.getCustomAttributes().get("Trace Name"));
        // The duration depends on the clock, so it is only checked to be a non-negative number.
        assertTrue(Long.parseLong(event.getCustomAttributes().get("Duration (\u03bcs)")) >= 0);
        // stopTrace ended the trace, so a second stop finds none.
        assertEquals("TraceNotFoundException", call("stopTrace", new JSObject()).getString("rejected"));
    }

    @Test
    public void cancelAndTheCollectionSwitch() throws Exception {
        bridge = MainActivityTest.launch().get().getBridge();

        // With no trace running, cancelTrace resolves with cancelled false rather than rejecting,
        // unlike incrementMetric after a cancel.
        assertEquals(false, call("cancelTrace", new JSObject()).getBoolean("cancelled"));
        call("startTrace", new JSObject());
        assertEquals(true, call("cancelTrace", new JSObject()).getBoolean("cancelled"));
        assertEquals("TraceNotFoundException", call("incrementMetric", new JSObject().put("metricName", "m").put("delta", 1)).getString("rejected"));
        // The switch set here is what isPerformanceCollectionEnabled reports back.
        call("setPerformanceCollectionEnabled", new JSObject().put("enabled", false));
        assertEquals(false, call("isPerformanceCollectionEnabled", new JSObject()).getBoolean("enabled"));
    }
}
