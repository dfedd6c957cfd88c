/*
 * Bridges calls from the web layer to an Amplitude analytics client and, when a user is
 * identified, to Braze and an attribution library. load reads apiKey and serverZone from the
 * plugin config and calls loadCdp only when both are present; loadCdp builds the Amplitude
 * instance held in the shared amplitude field. Every plugin method after that works through that
 * field, so loadCdp must have succeeded first: otherwise amplitude is still null and the first
 * dereference throws. JS objects from calls are flattened by getHashMapFromJsObject, and
 * setUserIdentifyAttributes copies the supported value types into an Identify.
 */
package rbi.android.app;

import android.util.Log;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.amplitude.android.events.BaseEvent;
import com.amplitude.android.events.Identify;
import com.amplitude.core.ServerZone;
import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

@CapacitorPlugin(name = "AmplitudeProviderPlugin")
public class AmplitudeProviderPlugin extends Plugin implements ICdpProvider {

    private static final String TAG = "AmplitudeProviderPlugin";

    /**
     * Assigned only at the end of a successful loadCdp and null before that.
     */
    private Amplitude amplitude;
    private PluginConfig config;
    private String apiKey;
    private String serverZoneString;

    @Override
    public void load() {
        try {
            this.config = getConfig();
            
            // Both keys default to null, which load takes to mean the configuration is missing.
            apiKey = config.getString("apiKey", null);
            serverZoneString = config.getString("serverZone", null);

            // Validate mandatory configuration
            if (apiKey != null && serverZoneString != null) {
                loadCdp();
            } else {
                Log.w(TAG, "Missing Amplitude configuration - API Key or Server Zone not provided");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error loading AmplitudeProviderPlugin: " + e.getMessage(), e);
        }
    }

    @Override
    public void loadCdp() {
        try {
            Log.d(TAG, "Load Amplitude CDP");

            // Defaults are a 5000 ms flush interval and a queue of 10 events. The queue size is
            // read from the key "flushIntervalQueue".
            Number flushIntervalMillis = config.getInt("flushIntervalMillis", 5000);
            Number flushQueueSize = config.getInt("flushIntervalQueue", 10);
            // US is the default. Only the exact string "EU" switches to EU, so "eu" or any other
            // value stays US.
            ServerZone serverZone = ServerZone.US;

            // Returning here leaves amplitude null for the rest of the plugin's life.
            if (getActivity() == null || getActivity().getApplicationContext() == null) {
                Log.e(TAG, "Activity or context not available during Amplitude initialization");
                return;
            }

            Configuration amplitudeConfig = new Configuration(apiKey, getActivity().getApplicationContext());
            amplitudeConfig.setFlushIntervalMillis(flushIntervalMillis.intValue());
            amplitudeConfig.setFlushQueueSize(flushQueueSize.intValue());
            
            // Set server zone
            if (Objects.equals(serverZoneString, "EU")) {
                serverZone = ServerZone.EU;
            }
            amplitudeConfig.setServerZone(serverZone);

            // Initialize Amplitude
            amplitude = new Amplitude(amplitudeConfig);
            
            Log.d(TAG, "Amplitude CDP loaded successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error in loadCdp: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void track(PluginCall call) {
        String eventName = call.getString("eventName");
        Log.d(TAG, "Track method");
        JSObject eventObject = call.getObject("eventProperties");
        // An absent eventProperties object gives an empty map, so the event is still tracked, with
        // no properties.
        HashMap<String, Object> eventProperties = getHashMapFromJsObject(eventObject);
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setEventType(eventName);
        baseEvent.setEventProperties(eventProperties);
        amplitude.track(baseEvent);
        call.resolve();
    }

    @PluginMethod
    public void identify(PluginCall call) {
        try {
            String customerId = call.getString("customerId");
            String email = call.getString("email");
            JSObject userAttributesObject = call.getObject("userAttributes");
            HashMap<String, Object> userAttributes = getHashMapFromJsObject(userAttributesObject);
            
            // email and customerId go into the Identify before the free-form userAttributes are
            // copied into it.
            amplitude.setUserId(customerId);
            Identify identify = new Identify();
            identify.set("email", email);
            identify.set("customerId", customerId);
            setUserIdentifyAttributes(userAttributes, identify);
            amplitude.identify(identify);

            // Braze and the attribution library are updated only for a non-empty customerId. Each
            // update has its own try, so a failure in one logs a warning, does not stop the other
            // and does not reject the call.
            if (customerId != null && !customerId.isEmpty()) {
                try {
                    // Update Braze user identity if available
                    Braze braze = Braze.getInstance(getActivity().getApplicationContext());
                    if (braze != null) {
                        braze.changeUser(customerId);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to update Braze user: " + e.getMessage());
                }

                try {
                    // Update Attribution provider user identity if available
                    String attributionProvider = getActivity().getResources().getString(R.string.attribution_provider);
                    if (attributionProvider.equals("branch")) {
                        Branch branch = Branch.getAutoInstance(getActivity().getApplicationContext());
                        if (branch != null) {
                            branch.setIdentity(customerId);
                            // Branch requests carry the Amplitude device id and the customer id as
                            // metadata, which ties the two systems' records together.
                            branch.setRequestMetadata("$amplitude_device_id", amplitude.getDeviceId());
                            branch.setRequestMetadata("$amplitude_user_id", customerId);
                        }
                    } else if (attributionProvider.equals("appsflyer")) {
                        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
                        if (appsFlyer != null) {
                            Log.d(TAG, "initialised appsflyer instance");
                            appsFlyer.setCustomerIdAndLogSession(customerId, getActivity().getApplicationContext());
                        }
                    } 
                } catch (Exception e) {
                    Log.w(TAG, "Failed to update attribution provider: " + e.getMessage());
                }
            }

            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Error in identify method: " + e.getMessage(), e);
            call.reject("Failed to identify user: " + e.getMessage(), "IDENTIFY_ERROR", e);
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        Log.d(TAG, "Logout method");
        // Clears the user identity held by the client, so later events are not attributed to the
        // logged-out user.
        amplitude.reset();
        call.resolve();
    }

    @PluginMethod
    public void updateUserIdentity(PluginCall call) {
        Log.d(TAG, "update user identity method");
        // Missing fields default to empty strings and are still written. An absent customerId
        // therefore sets the user id to "" rather than leaving it unchanged.
        String customerId = call.getString("customerId", "");
        amplitude.setUserId(customerId);
        Identify identify = new Identify();
        identify.set("customerId", customerId);
        identify.set("email", call.getString("email", ""));
        identify.set("other3", call.getString("other3", ""));
        amplitude.identify(identify);
        call.resolve();
    }

    @PluginMethod
    public String getDeviceId(PluginCall call) {
        Log.d(TAG, "getDeviceId method");
        String deviceId = amplitude.getDeviceId();
        call.resolve(new JSObject().put("deviceId", deviceId));
        // The value both resolves the call and is returned to any Java caller.
        return deviceId;
    }

    @PluginMethod
    public String getSession(PluginCall call) {
        Log.d(TAG, "getSession method");
        // The long session id is sent as a decimal string.
        String sessionId = Long.toString(amplitude.getSessionId());
        call.resolve(new JSObject().put("sessionId", sessionId));
        return sessionId;
    }

    @PluginMethod
    public void setOptOut(PluginCall call) {
        Log.d(TAG, "setOptOut method");
        // A missing or null optOut is rejected rather than treated as false.
        Boolean optOut = call.getBoolean("optOut");
        if (optOut == null) {
            call.reject("optOut cannot be null");
            return;
        }
        // Changes the configuration of the existing client in place; no new client is created.
        amplitude.getConfiguration().setOptOut(optOut);
        call.resolve();
    }

    @PluginMethod
    public void updateUserAttributes(PluginCall call) {
        JSObject userAttributesObject = call.getObject("userAttributes");
        HashMap<String, Object> userAttributes = getHashMapFromJsObject(userAttributesObject);
        // Unlike identify, this neither changes the user id nor sets email or customerId, only the
        // given attributes.
        Identify identify = new Identify();
        setUserIdentifyAttributes(userAttributes, identify);
        amplitude.identify(identify);
        call.resolve();
    }

    /**
     * Method that adds specific user attributes based on the developers configured user profile
     * attributes
     */
    private void setUserIdentifyAttributes(HashMap<String, Object> userAttributes, Identify identify) {
        // Only String, Integer, Double and Boolean values are copied. For {"age": 30, "vip": true,
        // "tags": [...]}, age and vip are set, while tags (a JSON array) is logged and dropped.
        // Nested objects, JSON nulls and Long values are dropped the same way.
        for (Map.Entry<String, Object> entry : userAttributes.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                identify.set(key, (String) value);
            } else if (value instanceof Integer) {
                identify.set(key, (Integer) value);
            } else if (value instanceof Double) {
                identify.set(key, (Double) value);
            } else if (value instanceof Boolean) {
                identify.set(key, (Boolean) value);
            } else {
                Log.w(TAG, "Unsupported type for attribute: " + key);
            }
        }
    }

    /**
     * Extracts a {Key:Value} pair HashMap from a JSObject
     */
    private HashMap<String, Object> getHashMapFromJsObject(JSObject object) {
        // Shallow copy: nested values stay JSONObject or JSONArray. A key whose value cannot be
        // read is logged and left out. A missing object gives an empty map.
        HashMap<String, Object> valuesHash = new HashMap<>();
        if (object == null) {
            return valuesHash;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object obj = object.get(key);
                valuesHash.put(key, obj);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to get an object from data", e);
            }
        }
        return valuesHash;
    }
}
