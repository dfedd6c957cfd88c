package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as Android launches it, with a WebView package installed as on a device. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchBuildsTheBridgeWithTheConfiguredPlugins() {
        Bridge bridge = launch().get().getBridge();

        assertTrue(bridge.getWebViewClient() instanceof RbiWebViewClient);
        assertEquals("https://localhost", bridge.getLocalUrl());
        for (String plugin : new String[] {"DatadogPlugin", "MParticleProviderPlugin", "MParticleSessionManagerPlugin",
            "ForterWebviewIntegrationPlugin", "FirebasePerformancePlugin", "GooglePayPlugin", "RbiLiveUpdates",
            "MParticleConsentStatePlugin", "LiveActivityPlugin", "AmplitudeProviderPlugin", "BrazePlugin",
            "FacebookLoginPlugin", "GoogleLoginPlugin"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }
}
