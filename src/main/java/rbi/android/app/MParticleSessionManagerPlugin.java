/*
 * Capacitor plugin named MParticleSessionManagerPlugin that declares no methods of its own.
 */
package rbi.android.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MParticleSessionManagerPlugin")
public class MParticleSessionManagerPlugin extends Plugin {
}
