package rbi.android.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.braze.configuration.BrazeConfig;
import com.braze.push.BrazeNotificationFactory;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.mparticle.MParticle;

import java.util.Arrays;

import rbi.android.app.LiveUpdates.LiveUpdatesPlugin;
import rbi.android.app.LiveUpdatesNotifications.BrazeLiveUpdateFactory;
import rbi.android.app.LiveUpdatesNotifications.LiveUpdateManagerProvider;

public class MainActivity extends BridgeActivity {
    static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final int MAX_CAPACITOR_INIT_RETRIES = 3;
    /**
     * Delay before each readiness check. It is not a total timeout: two checks give about 100 ms
     * in all.
     */
    private static final int CAPACITOR_INIT_RETRY_DELAY_MS = 50;
    /**
     * Passed to Braze as the session timeout, in seconds.
     */
    private static final int BRAZE_SESSION_TIMEOUT_SECONDS = 50;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Plugins must be registered before super.onCreate, because BridgeActivity builds the
            // bridge there from the plugins registered so far.
            this.registerCustomPlugins();
            super.onCreate(savedInstanceState);
            // This runs after super.onCreate because the bridge only exists once the base class
            // has created it.
            useRbiWebViewClient();

            // Geofence
            if (Geofences.isEnabled(getApplicationContext())) {
                Geofences.checkForLocationPermission(this, getApplicationContext());
            }
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            initializeSDKs();
        } catch (RuntimeException ex) {
            // Ignore the Android 13 splash screen SurfaceControl crash
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU && isSurfaceControlSplashScreenIssue(ex)) {
                // Only this one crash on API 33 is swallowed. The geofence check and SDK setup
                // that follow are skipped for this launch.
                return;
            }

            // Any other runtime failure is rethrown unchanged.
            throw ex;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        String pushProvider = getString(R.string.push_notification_provider);
        // Exact match only. With any other provider, onStart does nothing beyond the base call.
        if (pushProvider.equals("mparticle")) {
            final String senderId = getString(R.string.gcm_defaultSenderId);
            final MParticle mParticle = MParticle.getInstance();
            if (mParticle != null) {
                mParticle.Messaging().enablePushNotifications(senderId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAmplitudeCdpEnabled()) {
            Braze braze = Braze.getInstance(getApplicationContext());
            if (braze != null) {
                // The session opened here is closed in onPause, so the two calls stay paired per
                // foreground period.
                braze.openSession(this);
                BrazeInAppMessageManager.getInstance().registerInAppMessageManager(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAmplitudeCdpEnabled()) {
            Braze braze = Braze.getInstance(getApplicationContext());
            if (braze != null) {
                braze.closeSession(this);
                BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this launch's data, not the
        // first one.
        setIntent(intent);
    }

    private void registerPushOnMparticle(String[] permissions, int[] grantResults) {
        final String token = Braze.getInstance(getApplicationContext()).getRegisteredPushToken();
        // Both a non-empty Braze push token and a started MParticle instance are required before
        // mParticle is told about the registration.
        boolean isRegistered = (token != null) && !token.isEmpty() && MParticle.getInstance() != null;
        if (Arrays.asList(permissions).contains(POST_NOTIFICATIONS)) {
            boolean isPermissionGranted = true;
            // Every result in the request must be granted, not only the notification one, so a
            // denied permission requested together with it blocks registration. An empty array, as
            // on a cancelled request, leaves this true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                    break;
                }
            }
            // Only the mParticle CDP path logs the registration. Under Amplitude, Braze holds the
            // token itself.
            if (!isAmplitudeCdpEnabled() && isPermissionGranted && isRegistered) {
                String senderId = getString(R.string.gcm_defaultSenderId);
                MParticle.getInstance().logPushRegistration(token, senderId);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Geofence and push both read the same callback. The push path ignores requestCode and
        // keys only on POST_NOTIFICATIONS being present.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Access results from location permissions call
        Geofences.handleOnRequestPermissionsResult(this, requestCode, grantResults);
        registerPushOnMparticle(permissions, grantResults);
    }

    /**
     * The match is exact and case-sensitive. Any other value, including an empty one, selects the
     * mParticle path.
     */
    private boolean isAmplitudeCdpEnabled() { return "amplitude".equals(getString(R.string.cdp_provider));  }

    /**
     * All three checks must hold: a NullPointerException, a message naming
     * SurfaceControl.checkNotReleased, and a stack frame in
     * ActivityThread.syncTransferSplashscreenViewTransaction.
     */
    private boolean isSurfaceControlSplashScreenIssue(Throwable ex) {
        if (!(ex instanceof NullPointerException)) {
            return false;
        }

        String message = ex.getMessage();
        if (message == null || !message.contains("SurfaceControl.checkNotReleased")) {
            return false;
        }

        for (StackTraceElement e : ex.getStackTrace()) {
            if (
                e.getClassName().equals("android.app.ActivityThread")
                    && e.getMethodName().equals(
                    "syncTransferSplashscreenViewTransaction")) {
                return true;
            }
        }
        return false;
    }

    private void registerCustomPlugins() {
        registerPlugin(DatadogPlugin.class);
        registerPlugin(MParticleProviderPlugin.class);
        registerPlugin(MParticleSessionManagerPlugin.class);
        registerPlugin(ForterWebviewIntegrationPlugin.class);
        registerPlugin(FirebasePerformancePlugin.class);
        registerPlugin(GooglePayPlugin.class);
        registerPlugin(LiveUpdatesPlugin.class);
        registerPlugin(MParticleConsentStatePlugin.class);
        registerPlugin(LiveActivityPlugin.class);

        // The Amplitude plugin is added only for that CDP, while the Braze plugin is always
        // registered.
        if (isAmplitudeCdpEnabled()) {
            registerPlugin(AmplitudeProviderPlugin.class);
        }
        registerPlugin(BrazePlugin.class);

        // Each login plugin is registered only when its client identifier is configured.
        if (!TextUtils.isEmpty(getString(R.string.facebook_app_id))) {
            registerPlugin(FacebookLoginPlugin.class);
        }

        if (!TextUtils.isEmpty(getString(R.string.server_client_id))) {
            registerPlugin(GoogleLoginPlugin.class);
        }
    }

    private void useRbiWebViewClient() {
        // Only API 36 exactly takes the delayed path. Every other level sets the client at once
        // and relies on getBridge being non-null here.
        if (Build.VERSION.SDK_INT == 36) {
            // On Android 16 the bridge may not be ready yet, so wait for it before setting the client
            runWhenCapacitorReady(() -> {
                Bridge bridge = getBridge();
                if (bridge == null) {
                    throw new RuntimeException("Failed to initialize bridge after retries on Android 16");
                }

                bridge.setWebViewClient(new RbiWebViewClient(bridge));
            });
        } else {
            Bridge bridge = getBridge();
            bridge.setWebViewClient(new RbiWebViewClient(bridge));
        }
    }

    /**
     * Runs the provided runnable when the Capacitor bridge and WebView are fully initialized and
     * available. The check is retried with a short delay to allow asynchronous Capacitor setup
     * (bridge/webview) to complete.
     *
     * @param action the Runnable to execute once Capacitor is ready.
     */
    private void runWhenCapacitorReady(Runnable action) {
        // Start at 2 so only a couple of attempts are made.
        runWhenCapacitorReadyWithRetries(action, 2);
    }

    /**
     * Waits for Capacitor's bridge and WebView and then runs the provided action.
     * If they are not ready, the check is retried after a short delay until the retry count
     * reaches {@code MAX_CAPACITOR_INIT_RETRIES}, after which an exception is thrown.
     *
     * @param action the Runnable to execute once Capacitor is initialized.
     * @param retryCount current retry count.
     */
    private void runWhenCapacitorReadyWithRetries(Runnable action, int retryCount) {
        // Post a delayed retry using the main thread handler so we can wait for Capacitor
        // to finish its asynchronous setup without blocking the main thread synchronously.
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCapacitorFullyReady()) {
                    action.run();
                    return;
                }

                // The count starts at 2 with a maximum of 3. The first check runs at about 50 ms
                // (count 2), one retry follows at about 100 ms (count 3), and then this throws.
                if (retryCount >= MAX_CAPACITOR_INIT_RETRIES) {
                    // This throws inside a main-looper callback, after onCreate has returned, so
                    // the try/catch in onCreate does not catch it.
                    throw new RuntimeException("Capacitor bridge failed to initialize after " + MAX_CAPACITOR_INIT_RETRIES + " retries");
                }

                // Schedule another retry which will wait again before attempting initialization.
                runWhenCapacitorReadyWithRetries(action, retryCount + 1);
            }

        }, CAPACITOR_INIT_RETRY_DELAY_MS);
    }

    /**
     * Checks whether Capacitor's bridge and its WebView have been initialized.
     *
     * @return true if the bridge and WebView are non-null; false otherwise.
     */
    private boolean isCapacitorFullyReady() {
        Bridge bridge = getBridge();
        return bridge != null && bridge.getWebView() != null;
    }

    /**
     * Initialize Braze for push notifications if not using mParticle
     */
    private void initializeBrazePushNotifications() {
        // Initialize Braze for push notifications
        String apiKey = getString(R.string.com_braze_api_key);
        String senderId = getString(R.string.com_braze_firebase_cloud_messaging_sender_id);
        String customEndpoint = getString(R.string.com_braze_custom_endpoint);

        // If any of the three values is empty, Braze is never configured and only an error is
        // logged.
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(senderId) || TextUtils.isEmpty(customEndpoint)) {
            Log.e("MainActivity", "Missing Braze configuration - user creation will fail");
            return;
        }

        BrazeConfig brazeConfig = new BrazeConfig.Builder()
            .setApiKey(apiKey)
            .setIsFirebaseCloudMessagingRegistrationEnabled(true)
            .setCustomEndpoint(customEndpoint)
            .setFirebaseCloudMessagingSenderIdKey(senderId)
            .setHandlePushDeepLinksAutomatically(true)
            .setPushDeepLinkBackStackActivityEnabled(true)
            .setInAppMessageTestPushEagerDisplayEnabled(true)
            .setSessionTimeout(BRAZE_SESSION_TIMEOUT_SECONDS)
            .setIsSessionStartBasedTimeoutEnabled(true)
            .build();

        Braze.configure(this, brazeConfig);
        Braze.setCustomBrazeNotificationFactory(new BrazeLiveUpdateFactory(
            BrazeNotificationFactory.getInstance(), LiveUpdateManagerProvider.INSTANCE.get(this)));
    }

    /**
     * Initialize AppsFlyer for attribution tracking
     */
    private void initializeAppsFlyer() {
        // Initialize AppsFlyer only for Amplitude CDP
        String configAttributionProvider = "appsflyer";
        Boolean isAppsFlyerProvider = getString(R.string.attribution_provider).equals(configAttributionProvider);
        String appsFlyerDevKey = getString(R.string.appsflyer_dev_key);

        if (isAmplitudeCdpEnabled() && isAppsFlyerProvider && appsFlyerDevKey != null) {
            AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, this);
            // Launch data is held back until a customer user ID is supplied to AppsFlyer.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            AppsFlyerLib.getInstance().start(this);
        }
    }

    /**
     * Initialize SDKs based on the configured CDP provider
     */
    private void initializeSDKs() {
        // Any SDK setup failure is logged and swallowed, so activity creation continues without
        // that SDK.
        try {
            if (isAmplitudeCdpEnabled()) {
                initializeBrazePushNotifications();

                initializeAppsFlyer();
            } else {
                Log.d("MainActivity", "Using mParticle CDP configuration");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error initializing SDKs: " + e.getMessage(), e);
        }

    }

}
