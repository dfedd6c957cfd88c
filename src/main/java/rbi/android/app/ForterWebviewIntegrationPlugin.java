/*
 * Capacitor plugin named ForterWebviewIntegrationPlugin that declares no methods of its own.
 */
package rbi.android.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ForterWebviewIntegrationPlugin")
public class ForterWebviewIntegrationPlugin extends Plugin {
}
