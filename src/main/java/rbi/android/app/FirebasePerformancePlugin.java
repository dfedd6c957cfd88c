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

    private final FirebasePerformance performance = new FirebasePerformance();

    @PluginMethod
    public void startTrace(PluginCall call) {
        try {
            performance.startTrace(call.getString("traceName"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void stopTrace(PluginCall call) {
        try {
            performance.stopTrace(call.getString("traceName"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void cancelTrace(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("cancelled", performance.cancelTrace(call.getString("traceName")));
            call.resolve(result);
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void setTraceAttribute(PluginCall call) {
        try {
            performance.setTraceAttribute(call.getString("traceName"), call.getString("attribute"), call.getString("value"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void getTraceAttribute(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("value", performance.getTraceAttribute(call.getString("traceName"), call.getString("attribute")));
            call.resolve(result);
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void removeTraceAttribute(PluginCall call) {
        try {
            performance.removeTraceAttribute(call.getString("traceName"), call.getString("attribute"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void incrementMetric(PluginCall call) {
        try {
            performance.incrementMetric(call.getString("traceName"), call.getString("metricName"), call.getInt("delta"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void setPerformanceCollectionEnabled(PluginCall call) {
        try {
            performance.setPerformanceCollectionEnabled(call.getBoolean("enabled"));
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void isPerformanceCollectionEnabled(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("enabled", performance.isPerformanceCollectionEnabled());
            call.resolve(result);
        } catch (Exception e) {
            reject(call, e);
        }
    }

    private void reject(PluginCall call, Exception e) {
        call.reject(e.getClass().getSimpleName(), e);
    }
}
