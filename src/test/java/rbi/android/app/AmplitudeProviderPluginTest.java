package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amplitude.android.Amplitude;
import com.amplitude.core.ServerZone;
import com.amplitude.core.events.BaseEvent;
import com.amplitude.core.platform.Plugin;
import com.appsflyer.AppsFlyerProperties;
import com.braze.Braze;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeProviderPluginTest {

    /** The Amplitude SDK the plugin created, with an Amplitude plugin that records the events it is given. */
    static Amplitude sdk(Bridge bridge, List<BaseEvent> events) throws Exception {
        Field field = AmplitudeProviderPlugin.class.getDeclaredField("amplitude");
        field.setAccessible(true);
        Amplitude amplitude = (Amplitude) field.get(bridge.getPlugin("AmplitudeProviderPlugin").getInstance());
        if (amplitude != null) {
            amplitude.add(new Plugin() {
                com.amplitude.core.Amplitude sdk;
                public Type getType() { return Type.Before; }
                public com.amplitude.core.Amplitude getAmplitude() { return sdk; }
                public void setAmplitude(com.amplitude.core.Amplitude amplitude) { sdk = amplitude; }
                public BaseEvent execute(BaseEvent event) { events.add(event); return event; }
            });
        }
        return amplitude;
    }

    /** The user properties the SDK was given under "$set" by the n-th identify (from 1) in this test. */
    static Map<?, ?> identified(List<BaseEvent> events, int n) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<BaseEvent> identifies = events.stream().filter(e -> e.getEventType().equals("$identify")).collect(java.util.stream.Collectors.toList());
            if (identifies.size() >= n) {
                return (Map<?, ?>) identifies.get(n - 1).getUserProperties().get("$set");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no identify " + n);
    }

    @After
    public void clearStrings() {
        MainActivityTest.Strings.values.clear();
    }

    @Test
    public void identifyNamesTheUserInAmplitudeBrazeAndAppsFlyer() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        List<BaseEvent> events = new CopyOnWriteArrayList<>();
        Amplitude amplitude = sdk(activity.getBridge(), events);

        WebCall call = WebCall.call(activity.getBridge(), "AmplitudeProviderPlugin", "identify", new JSObject()
            .put("customerId", "c1").put("email", "a@b.c")
            .put("userAttributes", new JSObject().put("s", "x").put("i", 3).put("d", 1.5).put("b", true).put("o", new JSObject())));

        assertNotNull(String.valueOf(call.rejected), call.resolved);
        assertEquals("c1", amplitude.getUserId());
        assertEquals("{b=true, customerId=c1, d=1.5, email=a@b.c, i=3, s=x}", new java.util.TreeMap<>(identified(events, 1)).toString());
        assertEquals("c1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        Braze braze = Braze.getInstance(activity);
        for (int i = 0; i < 100 && !"c1".equals(braze.getCurrentUser().getUserId()); i++) {
            Thread.sleep(50);
        }
        assertEquals("c1", braze.getCurrentUser().getUserId());

        // With an empty customer id neither Braze nor AppsFlyer hears of it.
        assertNotNull(WebCall.call(activity.getBridge(), "AmplitudeProviderPlugin", "identify",
            new JSObject().put("customerId", "").put("email", "d@e.f").put("userAttributes", new JSObject())).resolved);
        assertEquals("d@e.f", identified(events, 2).get("email"));
        Thread.sleep(200);
        assertEquals("c1", braze.getCurrentUser().getUserId());
        assertEquals("c1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }

    @Test
    @Config(shadows = MainActivityTest.Strings.class)
    public void identifyResolvesWhenTheAttributionUpdateFails() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        MainActivityTest.Strings.values.put(R.string.attribution_provider, new IllegalStateException("no provider"));

        WebCall call = WebCall.call(activity.getBridge(), "AmplitudeProviderPlugin", "identify",
            new JSObject().put("customerId", "c9").put("email", "a@b.c").put("userAttributes", new JSObject()));

        assertNotNull(String.valueOf(call.rejected), call.resolved);
        assertEquals("c9", sdk(activity.getBridge(), new CopyOnWriteArrayList<>()).getUserId());
    }

    @Test
    public void loadCreatesTheSdkOnlyWithKeyAndZoneAndOnlyExactEuSelectsEu() throws Exception {
        assertEquals(ServerZone.US, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "US")));
        assertEquals(ServerZone.EU, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "EU")));
        assertEquals(ServerZone.US, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "eu")));
        assertNull(zoneOf(new JSONObject().put("apiKey", "k")));
    }

    static ServerZone zoneOf(JSONObject config) throws Exception {
        Bridge bridge = MainActivityTest.launch(new JSONObject().put("AmplitudeProviderPlugin", config)).get().getBridge();
        Amplitude amplitude = sdk(bridge, new CopyOnWriteArrayList<>());
        return amplitude == null ? null : amplitude.getConfiguration().getServerZone();
    }

    @Test
    public void theOtherCallsActOnTheSdk() throws Exception {
        Bridge bridge = MainActivityTest.launch().get().getBridge();
        List<BaseEvent> events = new CopyOnWriteArrayList<>();
        Amplitude amplitude = sdk(bridge, events);

        WebCall.call(bridge, "AmplitudeProviderPlugin", "track",
            new JSObject().put("eventName", "Order").put("eventProperties", new JSObject().put("total", 12)));
        WebCall.call(bridge, "AmplitudeProviderPlugin", "updateUserIdentity", new JSObject().put("customerId", "c2"));
        assertEquals("c2", amplitude.getUserId());
        assertEquals("{customerId=c2, email=, other3=}", new java.util.TreeMap<>(identified(events, 1)).toString());
        WebCall.call(bridge, "AmplitudeProviderPlugin", "updateUserAttributes", new JSObject().put("userAttributes", new JSObject().put("tier", "gold")));
        assertEquals("{tier=gold}", identified(events, 2).toString());
        BaseEvent order = events.stream().filter(e -> e.getEventType().equals("Order")).findFirst().get();
        assertEquals(12, order.getEventProperties().get("total"));

        String deviceId = amplitude.getDeviceId();
        WebCall.call(bridge, "AmplitudeProviderPlugin", "logout", new JSObject());
        assertNull(amplitude.getUserId());
        assertNotEquals(deviceId, amplitude.getDeviceId());
        WebCall.call(bridge, "AmplitudeProviderPlugin", "setOptOut", new JSObject().put("optOut", true));
        assertTrue(amplitude.getConfiguration().getOptOut());
    }
}
