package rbi.android.app.LiveUpdates;

import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.log.Logger;

import java.util.Map;

public class DatadogLogger {
    private static final String TAG = "DD_DEBUG";
    private static Logger ddLogger;

    /**
     * Lazily creates one shared Logger. Returns null while the Datadog SDK is not initialized or
     * the build fails, and nothing is cached then, so a later call tries again. Only the
     * synchronized logTelemetry calls it, so its first read already holds the class lock.
     */
    private static Logger getLogger() {
        if (ddLogger != null) return ddLogger;
        
        synchronized (DatadogLogger.class) {
            if (ddLogger == null) {
                if (!Datadog.isInitialized()) {
                    Log.e(TAG, "Datadog SDK not initialized. Call Datadog.initialize() first.");
                    return null;
                }
                try {
                    ddLogger = new Logger.Builder()
                            .setService("native-app")
                            .setLogcatLogsEnabled(true)
                            .setNetworkInfoEnabled(true)
                            .build();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create Datadog Logger: " + e.getMessage());
                }
            }
        }
        return ddLogger;
    }

    public static synchronized void logTelemetry(String eventName, Throwable error, Map<String, String> attributes) {
        // Goes to logcat before any Datadog work, so the event is still visible when no Datadog
        // logger can be had.
        Log.d(TAG, ">>> TELEMETRY: " + eventName + " | Attributes: " + attributes);
        
        try {
            Logger logger = getLogger();
            if (logger != null) {
                String mutableEventName = eventName != null ? eventName : "unknown_event";

                // Add attributes first as global context
                if (attributes != null) {
                    // Attributes are set on the shared logger, so they also tag any other log made
                    // through it until removed below; calls are synchronized so that another
                    // thread's event does not take them.
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        logger.addAttribute(entry.getKey(), entry.getValue());
                    }
                }
                logger.addAttribute("platform", "android");

                // For failures we use error level, otherwise info.
                if (error != null) {
                    logger.e(mutableEventName, error);
                } else {
                    logger.i(mutableEventName);
                }

                // Remove the attributes again after logging
                if (attributes != null) {
                    // Removal is by key, so an attribute with the same key set elsewhere on this
                    // logger is removed too.
                    for (String key : attributes.keySet()) {
                        logger.removeAttribute(key);
                    }
                }
                logger.removeAttribute("platform");
            }
        } catch (Exception e) {
            Log.e(TAG, "Telemetry Exception: " + e.getMessage(), e);
        }
    }
}
