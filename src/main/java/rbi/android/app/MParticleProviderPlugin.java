/*
 * On load, reads key and secret from this plugin's Capacitor config, and starts mParticle through
 * loadCdp only when both are present. A missing value logs a warning and leaves mParticle
 * unstarted. loadCdp uses whatever key and secret load stored.
 */
package rbi.android.app;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;

/**
 * Capacitor plugin that starts mParticle as the customer data platform from its plugin config.
 */
@CapacitorPlugin(name = "MParticleProviderPlugin")
public class MParticleProviderPlugin extends Plugin implements ICdpProvider {

    private static final String TAG = "MParticleProviderPlugin";

    private String key;
    private String secret;

    @Override
    public void load() {
        PluginConfig config = getConfig();
        key = config.getString("key", null);
        secret = config.getString("secret", null);

        // Only absent values fail this check, so empty strings still reach loadCdp.
        if (key != null && secret != null) {
            loadCdp();
        } else {
            Log.w(TAG, "Missing mParticle configuration - key or secret not provided");
        }
    }

    @Override
    public void loadCdp() {
        try {
            // Builds the options on the application context, not on the plugin's activity.
            MParticleOptions options = MParticleOptions.builder(getContext().getApplicationContext())
                .credentials(key, secret)
                .build();
            MParticle.start(options);
            Log.d(TAG, "mParticle CDP loaded successfully");
        } catch (Exception e) {
            // An error from building or starting is logged and swallowed, so it does not propagate
            // out of load.
            Log.e(TAG, "Error in loadCdp: " + e.getMessage(), e);
        }
    }
}
