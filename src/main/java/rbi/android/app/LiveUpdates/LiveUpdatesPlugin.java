/*
 * Exposes live-update reload, sync and enable/disable to the Capacitor JavaScript side, handing
 * the work to a LiveUpdates instance built from plugin configuration in load. Every plugin method
 * resolves or rejects its PluginCall and sends telemetry through the shared Datadog logger, with
 * device and app metadata added by enrichMap. Failures pass through rejectCall, which logs a
 * second event and rejects with a short message. load has to run first, since the other methods
 * use the config and implementation fields it sets.
 */
package rbi.android.app.LiveUpdates;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "RbiLiveUpdates")
public class LiveUpdatesPlugin extends Plugin {

    public static final String TAG = "RbiLiveUpdates";
    private LiveUpdatesConfig config;
    private LiveUpdates implementation;
    /**
     * Guards against overlapping sync calls. It is set before implementation.sync() runs and
     * cleared on both the success and the failure path.
     */
    private boolean syncInProgress = false;

    @Override
    public void load() {
        try {
            // If this or the LiveUpdates constructor throws, the fields stay null. The plugin
            // methods then throw inside their own try and are rejected: a NullPointerException
            // with a null message reaches the caller as "unknown error".
            this.config = getLiveUpdatesConfig();
            this.implementation = new LiveUpdates(this.config, this);

            DatadogLogger.logTelemetry("live_updates_plugin_loaded", null, enrichMap(mapOf("enabled", String.valueOf(this.config.getEnabled()))));
        } catch (Exception e) {
            DatadogLogger.logTelemetry("live_updates_plugin_load_failed", e, enrichMap(mapOf("eventStatus", "failed", "error", e.getMessage())));
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @PluginMethod
    public void reload(PluginCall call) {
        try {
            DatadogLogger.logTelemetry("live_updates_reload_called", null, enrichMap(mapOf("eventStatus", "called")));
            implementation.reload();
            DatadogLogger.logTelemetry("live_updates_reload_completed", null, enrichMap(mapOf("eventStatus", "completed")));
            call.resolve();
        } catch (Exception e) {
            DatadogLogger.logTelemetry("live_updates_reload_failed", e, enrichMap(mapOf("eventStatus", "failed", "error", e.getMessage())));
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void sync(PluginCall call) {
        try {
            // A call arriving while a sync runs is rejected here directly instead of through
            // rejectCall, so no plugin_error event is logged for it.
            if (syncInProgress) {
                DatadogLogger.logTelemetry("live_updates_sync_rejected_in_progress", null, enrichMap(mapOf("eventStatus", "rejected", "error", "sync already in progress")));
                call.reject("sync in progress");
                return;
            }
            syncInProgress = true;
            DatadogLogger.logTelemetry("live_updates_sync_started", null, enrichMap(mapOf("eventStatus", "started")));

            JSObject response = implementation.sync();
            // Cleared before resolving. The catch clears it as well, so a sync that throws does
            // not block later syncs.
            syncInProgress = false;
            DatadogLogger.logTelemetry("live_updates_sync_completed", null, enrichMap(mapOf("eventStatus", "completed")));

            call.resolve(response);
        } catch (Exception e) {
            syncInProgress = false;
            DatadogLogger.logTelemetry("live_updates_sync_failed", e, enrichMap(mapOf("eventStatus", "failed", "error", e.getMessage())));
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void getEnabled(PluginCall call) {
        try {
            boolean enabled = config.getEnabled();
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            DatadogLogger.logTelemetry("live_updates_get_enabled_completed", null, enrichMap(mapOf("enabled", String.valueOf(enabled))));
            call.resolve(result);
        } catch (Exception e) {
            DatadogLogger.logTelemetry("live_updates_get_enabled_failed", e, enrichMap(mapOf("eventStatus", "failed", "error", e.getMessage())));
            rejectCall(call, e);
        }
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        try {
            // A call without the "enabled" key defaults to false, so it disables live updates.
            boolean enabled = call.getBoolean("enabled", false);
            config.setEnabled(enabled);
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            DatadogLogger.logTelemetry("live_updates_set_enabled_completed", null, enrichMap(mapOf("enabled", String.valueOf(enabled))));
            call.resolve(result);
        } catch (Exception e) {
            DatadogLogger.logTelemetry("live_updates_set_enabled_failed", e, enrichMap(mapOf("eventStatus", "failed", "error", e.getMessage())));
            rejectCall(call, e);
        }
    }

    /**
     * Timeouts are reported as "timeout" instead of the exception message, and a null message
     * becomes "unknown error", so reject never receives null. The calling method has already
     * logged its own *_failed event, so each failure produces two telemetry events.
     */
    private void rejectCall(PluginCall call, Exception e) {
        String sanitizedError;
        if (e instanceof SocketTimeoutException) {
            sanitizedError = "timeout";
        } else {
            sanitizedError = e.getMessage() == null ? "unknown error" : e.getMessage();
        }
        DatadogLogger.logTelemetry("plugin_error", e, enrichMap(mapOf("eventStatus", "failed", "error", sanitizedError)));
        Logger.error(TAG, sanitizedError, e);
        call.reject(sanitizedError);
    }

    /**
     * Reads the arguments as key, value pairs. With an odd count the trailing key is dropped, so
     * mapOf("a", "1", "b") gives {a=1}. Values can be null when callers pass e.getMessage().
     */
    private Map<String, String> mapOf(String... args) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length - 1; i += 2) {
            map.put(args[i], args[i + 1]);
        }
        return map;
    }

    // Adds device and app metadata to the given attributes
    private Map<String, String> enrichMap(Map<String, String> baseAttrs) {
        // Copies the input so the caller's map is left unchanged. An exception stops the remaining
        // puts: entries added before it stay and later ones are missing, but the base attributes
        // are still returned.
        Map<String, String> enriched = new HashMap<>(baseAttrs);
        try {
            enriched.put("deviceId", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            enriched.put("deviceModel", android.os.Build.MODEL);
            enriched.put("osVersion", android.os.Build.VERSION.RELEASE);
            enriched.put("appVersion", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            enriched.put("buildNumber", String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode));
            enriched.put("appBundleId", getContext().getPackageName());
        } catch (Exception e) {
            // Silently fallback if metadata unavailable
        }
        return enriched;
    }

    /**
     * Each setting falls back to the value a fresh LiveUpdatesConfig already holds, so a key
     * missing from the plugin configuration keeps that default.
     */
    private LiveUpdatesConfig getLiveUpdatesConfig() {
        LiveUpdatesConfig config = new LiveUpdatesConfig();
        PluginConfig pluginConfig = this.getConfig();
        config.setUrl(pluginConfig.getString("url", config.getUrl()));
        config.setEnabled(pluginConfig.getBoolean("enabled", config.getEnabled()));
        config.setHttpTimeout(pluginConfig.getInt("httpTimeout", config.getHttpTimeout()));
        config.setReadyTimeout(pluginConfig.getInt("readyTimeout", config.getReadyTimeout()));
        return config;
    }
}
