/*
 * Every plugin method reads its named arguments from the PluginCall inside a Step lambda, and
 * answer runs that lambda on the calling thread. answer resolves with no data when the key is
 * null, and otherwise with a one-entry object that holds the Step's return value. Steps that wrap
 * calls returning nothing return null and pass a null key. Argument lookups run inside the lambda,
 * so their exceptions are rejected in the same way as FirebasePerformance's.
 */
package rbi.android.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that hands FirebasePerformance's trace calls to the web layer. Each call
 * rejects with the name of the exception FirebasePerformance throws.
 */
@CapacitorPlugin(name = "FirebasePerformancePlugin")
public class FirebasePerformancePlugin extends Plugin {

    /**
     * Created once with the plugin and shared by every method, so all calls on one plugin instance
     * reach the same FirebasePerformance object.
     */
    private final FirebasePerformance performance = new FirebasePerformance();

    /** One FirebasePerformance call; its value, if any, is the call's result under a key. */
    private interface Step {
        Object run() throws Exception;
    }

    @PluginMethod
    public void startTrace(PluginCall call) {
        answer(call, null, () -> {
            performance.startTrace(call.getString("traceName"));
            return null;
        });
    }

    @PluginMethod
    public void stopTrace(PluginCall call) {
        answer(call, null, () -> {
            performance.stopTrace(call.getString("traceName"));
            return null;
        });
    }

    @PluginMethod
    public void cancelTrace(PluginCall call) {
        answer(call, "cancelled", () -> performance.cancelTrace(call.getString("traceName")));
    }

    @PluginMethod
    public void setTraceAttribute(PluginCall call) {
        answer(call, null, () -> {
            performance.setTraceAttribute(call.getString("traceName"), call.getString("attribute"), call.getString("value"));
            return null;
        });
    }

    @PluginMethod
    public void getTraceAttribute(PluginCall call) {
        answer(call, "value", () -> performance.getTraceAttribute(call.getString("traceName"), call.getString("attribute")));
    }

    @PluginMethod
    public void removeTraceAttribute(PluginCall call) {
        answer(call, null, () -> {
            performance.removeTraceAttribute(call.getString("traceName"), call.getString("attribute"));
            return null;
        });
    }

    @PluginMethod
    public void incrementMetric(PluginCall call) {
        answer(call, null, () -> {
            performance.incrementMetric(call.getString("traceName"), call.getString("metricName"), call.getInt("delta"));
            return null;
        });
    }

    @PluginMethod
    public void setPerformanceCollectionEnabled(PluginCall call) {
        answer(call, null, () -> {
            performance.setPerformanceCollectionEnabled(call.getBoolean("enabled"));
            return null;
        });
    }

    @PluginMethod
    public void isPerformanceCollectionEnabled(PluginCall call) {
        // The method reference fits Step because it takes no arguments, and its result is sent
        // under "enabled".
        answer(call, "enabled", performance::isPerformanceCollectionEnabled);
    }

    private void answer(PluginCall call, String key, Step step) {
        try {
            Object value = step.run();
            // A null key drops the Step's value, and the call resolves with no data.
            if (key == null) {
                call.resolve();
            } else {
                JSObject result = new JSObject();
                // If value is null, JSONObject.put removes the key instead of storing it, so the
                // call resolves with an empty object.
                result.put(key, value);
                call.resolve(result);
            }
        } catch (Exception e) {
            // Any Exception lands here, and the rejection code is its simple class name, for
            // example "TraceNotFoundException", with the exception attached.
            call.reject(e.getClass().getSimpleName(), e);
        }
    }
}
