/*
 * BridgeWebViewClient subclass that adds nothing; its constructor only hands over the bridge.
 */
package rbi.android.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The bridge's web view client.
 */
public class RbiWebViewClient extends BridgeWebViewClient {

    public RbiWebViewClient(Bridge bridge) {
        super(bridge);
    }
}
