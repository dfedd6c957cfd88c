/*
 * Capacitor plugin named MParticleConsentStatePlugin that declares no methods of its own.
 */
package rbi.android.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MParticleConsentStatePlugin")
public class MParticleConsentStatePlugin extends Plugin {
}
