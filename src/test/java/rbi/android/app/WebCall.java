/*
 * Makes a plugin call as the web layer would, without JavaScript. call() invokes the plugin
 * through the bridge with a new WebCall as the message handler. sendResponseMessage then keeps the
 * answer in resolved or rejected for the test to read.
 */
package rbi.android.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;

/** A plugin call as the web layer makes it: handed to the plugin the bridge holds, its answer kept. */
class WebCall extends MessageHandler {
    JSObject resolved;
    JSObject rejected;

    private WebCall(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
    }

    static WebCall call(Bridge bridge, String pluginId, String method, JSObject data) throws Exception {
        WebCall answer = new WebCall(bridge);
        // The callback id is fixed at "1"; each call builds its own WebCall, so the answer lands
        // on the object returned here.
        bridge.getPlugin(pluginId).invoke(method, new PluginCall(answer, pluginId, "1", method, data));
        return answer;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            // An error result wins. A success with no data becomes an empty object, so tests can
            // read resolved without a null check.
            if (errorResult != null) {
                rejected = new JSObject(errorResult.toString());
            } else {
                resolved = new JSObject(successResult == null ? "{}" : successResult.toString());
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
