/*
 * Capacitor plugin named FacebookLoginPlugin that declares no methods of its own.
 */
package rbi.android.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FacebookLoginPlugin")
public class FacebookLoginPlugin extends Plugin {
}
