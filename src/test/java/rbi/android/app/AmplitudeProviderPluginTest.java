/*
 * Robolectric tests that launch MainActivity through MainActivityTest and read
 * AmplitudeProviderPlugin's private amplitude field by reflection. When that field is set, they
 * attach a Before plugin that records every event into events. Plugin calls go through WebCall on
 * the same bridge, and their outcome is read from resolved or rejected. identified polls the
 * recorded events for $identify and returns its $set properties as a sorted map string.
 * MainActivityTest.Strings values are used to make the attribution update fail, and clearStrings
 * empties them after each test.
 */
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
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeProviderPluginTest {
    /**
     * A thread-safe list, since the recorder may add events from the SDK's threads while the test
     * reads them.
     */
    final List<BaseEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Set by sdk so that call reaches the same bridge.
     */
    Bridge bridge;

    /** The Amplitude SDK the plugin created, given an Amplitude plugin that records the events. */
    Amplitude sdk(Bridge bridge) throws Exception {
        this.bridge = bridge;
        // Reads the private field by reflection. When load created no SDK the field is null, and
        // no recorder is added.
        Field field = AmplitudeProviderPlugin.class.getDeclaredField("amplitude");
        field.setAccessible(true);
        Amplitude amplitude = (Amplitude) field.get(bridge.getPlugin("AmplitudeProviderPlugin").getInstance());
        if (amplitude != null) {
            amplitude.add(new Plugin() {
                com.amplitude.core.Amplitude sdk;
                // Before plugins run first in Amplitude's pipeline, and returning the event
                // unchanged lets it go on.
                public Type getType() { return Type.Before; }
                public com.amplitude.core.Amplitude getAmplitude() { return sdk; }
                public void setAmplitude(com.amplitude.core.Amplitude amplitude) { sdk = amplitude; }
                public BaseEvent execute(BaseEvent event) { events.add(event); return event; }
            });
        }
        return amplitude;
    }

    WebCall call(String method, JSObject data) throws Exception {
        return WebCall.call(bridge, "AmplitudeProviderPlugin", method, data);
    }

    /** The user properties set by the n-th identify (from 1). */
    String identified(int n) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 seconds in all.
        for (int i = 0; i < 100; i++) {
            Object[] identifies = events.stream().filter(e -> e.getEventType().equals("$identify")).toArray();
            if (identifies.length >= n) {
                // The TreeMap sorts keys, so the string is stable, for example "{b=true,
                // customerId=c1, ...}".
                return new TreeMap<>((java.util.Map<?, ?>) ((BaseEvent) identifies[n - 1]).getUserProperties().get("$set")).toString();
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
    @Config(shadows = MainActivityTest.Strings.class)
    public void identifyNamesTheUserInAmplitudeBrazeAndAppsFlyer() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        Amplitude amplitude = sdk(activity.getBridge());

        // String, int, double and boolean attributes are sent, and the nested object "o" is absent
        // from the $set map below.
        assertNotNull(call("identify", new JSObject().put("customerId", "c1").put("email", "a@b.c")
            .put("userAttributes", new JSObject().put("s", "x").put("i", 3).put("d", 1.5).put("b", true).put("o", new JSObject()))).resolved);
        assertEquals("c1", amplitude.getUserId());
        // customerId and email join the attributes in the $set properties.
        assertEquals("{b=true, customerId=c1, d=1.5, email=a@b.c, i=3, s=x}", identified(1));
        assertEquals("c1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        Braze braze = Braze.getInstance(activity);
        // Braze applies the user id asynchronously, so this polls for up to about 5 seconds.
        for (int i = 0; i < 100 && !"c1".equals(braze.getCurrentUser().getUserId()); i++) {
            Thread.sleep(50);
        }
        assertEquals("c1", braze.getCurrentUser().getUserId());

        // With an empty customer id neither Braze nor AppsFlyer hears of it.
        assertNotNull(call("identify", new JSObject().put("customerId", "").put("email", "d@e.f").put("userAttributes", new JSObject())).resolved);
        assertEquals("{customerId=, email=d@e.f}", identified(2));
        // Waits 200 ms, so a late Braze or AppsFlyer update would show up before checking that
        // "c1" is kept.
        Thread.sleep(200);
        assertEquals("c1", braze.getCurrentUser().getUserId());
        assertEquals("c1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        // A failing attribution update still resolves.
        MainActivityTest.Strings.values.put(R.string.attribution_provider, new IllegalStateException("no provider"));
        assertNotNull(call("identify", new JSObject().put("customerId", "c9").put("email", "a@b.c").put("userAttributes", new JSObject())).resolved);
        // Amplitude still takes the new id although the attribution update failed.
        assertEquals("c9", amplitude.getUserId());
        // Only the Amplitude part rejects: Amplitude takes no null email.
        assertEquals("IDENTIFY_ERROR", call("identify", new JSObject().put("customerId", "c9").put("userAttributes", new JSObject())).rejected.getString("code"));
    }

    @Test
    public void loadCreatesTheSdkOnlyWithKeyAndZoneAndOnlyExactEuSelectsEu() throws Exception {
        assertEquals(ServerZone.US, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "US")));
        assertEquals(ServerZone.EU, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "EU")));
        assertEquals(ServerZone.US, zoneOf(new JSONObject().put("apiKey", "k").put("serverZone", "eu")));
        // Only an exact "EU" selects EU, "eu" falls back to US, and a config without serverZone
        // leaves amplitude null.
        assertNull(zoneOf(new JSONObject().put("apiKey", "k")));
    }

    ServerZone zoneOf(JSONObject config) throws Exception {
        // Launches a fresh activity with this config under the plugin's name.
        Amplitude amplitude = sdk(MainActivityTest.launch(new JSONObject().put("AmplitudeProviderPlugin", config)).get().getBridge());
        return amplitude == null ? null : amplitude.getConfiguration().getServerZone();
    }

    @Test
    public void theOtherCallsActOnTheSdk() throws Exception {
        Amplitude amplitude = sdk(MainActivityTest.launch().get().getBridge());

        call("track", new JSObject().put("eventName", "Order").put("eventProperties", new JSObject().put("total", 12)));
        call("track", new JSObject().put("eventName", "Opened"));
        call("updateUserIdentity", new JSObject().put("customerId", "c2"));
        assertEquals("c2", amplitude.getUserId());
        // updateUserIdentity identifies with customerId plus empty email and other3 properties.
        assertEquals("{customerId=c2, email=, other3=}", identified(1));
        call("updateUserAttributes", new JSObject().put("userAttributes", new JSObject().put("tier", "gold")));
        // updateUserAttributes sets only the given attributes.
        assertEquals("{tier=gold}", identified(2));
        // Event properties keep their JSON types, so total stays the integer 12.
        assertEquals(12, events.stream().filter(e -> e.getEventType().equals("Order")).findFirst().get().getEventProperties().get("total"));
        assertTrue(events.stream().anyMatch(e -> e.getEventType().equals("Opened")));

        String deviceId = amplitude.getDeviceId();
        assertNotNull(deviceId);
        assertEquals(deviceId, call("getDeviceId", new JSObject()).resolved.getString("deviceId"));
        // getDeviceId and getSession return the SDK's own values, and the session id comes back as
        // a string.
        assertEquals(Long.toString(amplitude.getSessionId()), call("getSession", new JSObject()).resolved.getString("sessionId"));
        call("logout", new JSObject());
        assertNull(amplitude.getUserId());
        // logout clears the user id and produces a new device id.
        assertNotEquals(deviceId, amplitude.getDeviceId());
        call("setOptOut", new JSObject().put("optOut", true));
        // setOptOut true reaches the SDK configuration.
        assertTrue(amplitude.getConfiguration().getOptOut());
    }
}
