/*
 * Launches MainActivity under Robolectric and checks what its startup wires up. This covers the
 * Capacitor bridge and its plugins, the location permission request, and Braze and AppsFlyer setup
 * under the default providers. It also covers mParticle push registration when string resources
 * select it, and how permission results are handled. The Strings shadow swaps chosen string
 * resources and the Debugging shadow records WebView's remote debugging switch; both keep static
 * state. launch() is also what LiveUpdatesTest uses to get a bridge.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerProperties;
import com.braze.Braze;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.mparticle.internal.PushRegistrationHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as Android launches it, with a WebView package installed as on a device. */
    static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /** As launch(), with "plugins" of capacitor.config.json replaced unless null; the manifest's providers created first, as on Android. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(JSONObject plugins) {
        // Registers a current WebView package with a version name, so startup code that asks for
        // the installed WebView finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        try {
            Application app = RuntimeEnvironment.getApplication();
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Each provider is created with its own ProviderInfo, so it sees the authority and
                // attributes the manifest gives it.
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
            }
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            if (plugins != null) {
                // BridgeActivity keeps its CapConfig in a private field. The field is replaced
                // before setup(), which runs onCreate and builds the bridge from it.
                Field config = BridgeActivity.class.getDeclaredField("config");
                config.setAccessible(true);
                config.set(controller.get(), new CapConfig.Builder(app).setPluginsConfiguration(plugins).create());
            }
            return controller.setup();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A failed reflection or package lookup means the setup itself is broken, so the test
            // fails with an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The app's string resources, with a test's values (or failures) for chosen ids. */
    @Implements(Resources.class)
    public static class Strings extends ShadowResources {
        /**
         * Static so a test can fill it before the shadow instance exists. An id maps either to a
         * String to return or to a RuntimeException to throw.
         */
        static final Map<Integer, Object> values = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        public String getString(int id) {
            Object value = values.get(id);
            if (value instanceof RuntimeException) {
                throw (RuntimeException) value;
            }
            // Ids with no entry go to the real getString through the Direct reflector, which runs
            // the original code rather than this shadow and so does not recurse.
            return value != null ? (String) value : reflector(Real.class, real).getString(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String getString(int id);
        }
    }

    /** WebView's remote debugging switch, as last set. */
    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Null until the app calls setWebContentsDebuggingEnabled; afterwards it holds the last
         * value passed.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    /** Braze's own record (its log) of a Braze.configure call in this test. */
    static boolean brazeConfigured() {
        // A matching line under any tag counts, so any configure call during the test is detected.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Braze.configure() called"));
    }

    @After
    public void clearStrings() {
        // values is static and outlives a test, so its entries are dropped to keep one test's
        // overrides from reaching the next.
        Strings.values.clear();
    }

    @Test
    @Config(shadows = Debugging.class)
    public void launchBuildsTheBridgeWithTheConfiguredPlugins() {
        MainActivity activity = launch().get();
        Bridge bridge = activity.getBridge();

        assertTrue(bridge.getWebViewClient() instanceof RbiWebViewClient);
        assertEquals("https://localhost", bridge.getLocalUrl());
        for (String plugin : new String[] {"DatadogPlugin", "MParticleProviderPlugin", "MParticleSessionManagerPlugin",
            "ForterWebviewIntegrationPlugin", "FirebasePerformancePlugin", "GooglePayPlugin", "RbiLiveUpdates",
            "MParticleConsentStatePlugin", "LiveActivityPlugin", "AmplitudeProviderPlugin", "BrazePlugin",
            "FacebookLoginPlugin", "GoogleLoginPlugin"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Startup asks for fine location with Geofences' request code.
        assertEquals(Geofences.PERMISSION_LOCATION, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Amplitude CDP: Braze configured, AppsFlyer started waiting for the user id.
        assertTrue(brazeConfigured());
        assertTrue(AppsFlyerProperties.getInstance().getBoolean(AppsFlyerProperties.AF_WAITFOR_CUSTOMERID, false));
        // BuildConfig is a release build's: no remote debugging of the web content.
        assertFalse(Debugging.enabled);
    }

    @Test
    @Config(shadows = Strings.class)
    public void aMissingBrazeStringOnlyLogsAnError() {
        // An empty custom endpoint counts as missing configuration. Braze is then not configured,
        // and MainActivity logs an error instead of failing the launch.
        Strings.values.put(R.string.com_braze_custom_endpoint, "");
        MainActivity activity = launch().get();

        assertFalse(brazeConfigured());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("Missing Braze configuration")));
    }

    @Test
    @Config(shadows = Strings.class)
    public void aFailureInLaunchIsRethrownOutsideAndroid13() {
        NullPointerException splash = new NullPointerException("SurfaceControl.checkNotReleased");
        splash.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("android.app.ActivityThread", "syncTransferSplashscreenViewTransaction", null, 1)});
        // The exception has one frame from ActivityThread's splash-screen transfer and is thrown
        // when startup reads facebook_app_id. Launch is expected to throw this same instance, not
        // a wrapper.
        Strings.values.put(R.string.facebook_app_id, splash);

        assertSame(splash, assertThrows(NullPointerException.class, MainActivityTest::launch));
    }

    @Test
    public void lifecycleUnderAmplitudeRunsTheBrazeInAppManagerAndKeepsTheNewIntent() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Resuming registers the activity with Braze's in-app message manager, and pausing
        // unregisters it.
        assertSame(activity, BrazeInAppMessageManager.getInstance().getActivity());
        controller.pause();
        assertNull(BrazeInAppMessageManager.getInstance().getActivity());

        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("order", "1");
        controller.newIntent(intent);
        // After newIntent, getIntent returns the new intent, so later reads see its extras.
        assertSame(intent, activity.getIntent());
    }

    @Test
    @Config(shadows = Strings.class)
    public void underMParticleThePushIsEnabledAndItsRegistrationLogged() {
        // Setting both provider strings to mparticle moves startup off Amplitude and off Braze's
        // in-app manager.
        Strings.values.put(R.string.cdp_provider, "mparticle");
        Strings.values.put(R.string.push_notification_provider, "mparticle");
        MainActivity activity = launch().get();
        String senderId = activity.getString(R.string.gcm_defaultSenderId);

        assertNull(activity.getBridge().getPlugin("AmplitudeProviderPlugin"));
        assertFalse(brazeConfigured());
        assertNotSame(activity, BrazeInAppMessageManager.getInstance().getActivity());
        // mParticle holds a push registration with the app's gcm_defaultSenderId.
        assertEquals(senderId, PushRegistrationHelper.getLatestPushRegistration(activity).senderId);

        String[] both = {MainActivity.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED;
        Braze.getInstance(activity).setRegisteredPushToken("token-1");
        // With location denied, the Braze push token is not handed to mParticle even though
        // notifications were granted. Granting both below does hand it over.
        activity.onRequestPermissionsResult(7, both, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertNotEquals("token-1", PushRegistrationHelper.getLatestPushRegistration(activity).instanceId);
        activity.onRequestPermissionsResult(7, both, new int[] {granted, granted});
        assertEquals("token-1", PushRegistrationHelper.getLatestPushRegistration(activity).instanceId);
    }

    @Test
    public void onlyAGrantedLocationRequestStartsBrazeLocation() {
        MainActivity activity = launch().get();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A result for another request code is ignored, so only the denied and then the granted
        // result log, in that order.
        activity.onRequestPermissionsResult(Geofences.PERMISSION_LOCATION + 1, fine, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(Geofences.PERMISSION_LOCATION, fine, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(Geofences.PERMISSION_LOCATION, fine, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("[Required location permissions NOT granted., Required location permissions granted.]", ShadowLog.getLogsForTag(
            com.braze.support.BrazeLogger.getBrazeLogTag(Geofences.class)).stream().map(l -> l.msg).collect(Collectors.toList()).toString());
    }
}
