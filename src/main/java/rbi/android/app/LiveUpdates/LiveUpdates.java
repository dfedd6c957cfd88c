/*
 * Manages downloadable web bundles for a Capacitor app. sync() asks the server which bundle is
 * latest and skips it if it is blocked. Otherwise it builds the bundle in a temporary directory:
 * files listed in the new manifest are copied from the running bundle when their checksum is
 * unchanged and downloaded when not. It then copies the result into a per-bundle directory and
 * writes that path as Capacitor's next server path. reload() applies the scheduled path and arms a
 * rollback timer that returns to built-in assets unless the timer is stopped in time. Crash
 * tracking lives in the "RbiLiveUpdates" preferences: installs set a pending flag,
 * notifyAppStable() clears it, and the constructor asynchronously counts failed launches and
 * blocks a bundle after repeated crashes.
 */
package rbi.android.app.LiveUpdates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import rbi.android.app.DatadogPlugin;

/**
 * Built from the plugin's config and context; the constructor reads the app's own package info,
 * which is why it declares NameNotFoundException.
 */
public class LiveUpdates {

    /**
     * Static, so every instance shares one worker thread and the startup crash checks run one at a
     * time, off the main thread.
     */
    private static final ExecutorService LIVE_UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; used to defer the crash check until the main thread is free and to
     * run rollback path switches that drive the bridge.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final LiveUpdatesPlugin plugin;
    private final LiveUpdatesConfig config;
    /**
     * The no-argument Handler binds to the looper of the thread running the constructor, so that
     * thread must have a looper, and rollback callbacks run on it.
     */
    private final Handler rollbackHandler = new Handler();

    /**
     * Serves both as the APK asset folder name and as the bundle id reported for the built-in
     * bundle; comparisons against it choose assets versus the files directory.
     */
    private final String defaultWebAssetDir = "public";
    /**
     * Subdirectory of getFilesDir() that holds one directory per bundle id, plus transient
     * "<id>_tmp" build directories.
     */
    private final String bundlesDirectory = "rbi-live-updates";
    /**
     * Each bundle carries a JSON array manifest under this name; its items' href and checksum
     * drive the copy-or-download decision.
     */
    private final String manifestFileName = "live-updates-manifest.json";

    private final String sharedPreferencesName = "RbiLiveUpdates";

    // Keys
    private final String lastVersionCodeKey = "lastVersionCode";
    /**
     * Written on install and on stability; the crash check compares it with the running bundle id.
     */
    private final String lastAppliedBundleKey = "lastAppliedBundleId";
    /**
     * Install time in epoch milliseconds; the crash window is measured from it.
     */
    private final String lastAppliedTimestampKey = "lastAppliedTimestamp";
    /**
     * Set to false on install and to true by notifyAppStable(); finding false on a launch inside
     * the crash window counts as a crash.
     */
    private final String lastLaunchSucceededKey = "lastLaunchSucceeded";
    /**
     * Suffixed with the bundle id, e.g. "crashCount_abc123", so each bundle keeps its own count.
     */
    private final String crashCountKeyPrefix = "crashCount_";
    /**
     * Suffixed with the bundle id; holds the epoch milliseconds until which sync() refuses to
     * schedule that bundle.
     */
    private final String blockedUntilKeyPrefix = "blockedUntil_";

    // Crash logic constants
    private final int CRASH_THRESHOLD = 3;
    /**
     * 2 * 60 * 1000 = 120,000 ms.
     */
    private final long CRASH_WINDOW_MS = 2 * 60 * 1000; // crashes within this window after a bundle update count
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, computed in int arithmetic, which fits well below
     * Integer.MAX_VALUE before widening to long.
     */
    private final long ROLLBACK_COOLDOWN_MS = 12 * 60 * 60 * 1000; // blocked for 12 hours

    // Our preferences + capacitor settings
    private final SharedPreferences preferences;
    /**
     * Capacitor's own web view settings; its "serverBasePath" entry is the path written by
     * setNextCapacitorServerPath and read back by reload().
     */
    private final SharedPreferences webViewSettings;

    /**
     * Resolves request paths such as "latest.json" or "<bundleId>/<href>" against the configured
     * base URL.
     */
    private final LiveUpdatesHttpClient httpClient;
    /**
     * Serializes downloadBundle so two concurrent syncs cannot build into the same tmp and final
     * directories.
     */
    private final Object INSTALL_LOCK = new Object();

    public LiveUpdates(LiveUpdatesConfig config, LiveUpdatesPlugin plugin) throws PackageManager.NameNotFoundException {

        this.config = config;
        this.plugin = plugin;

        this.httpClient = new LiveUpdatesHttpClient(config.getUrl(), config.getHttpTimeout());

        preferences = plugin.getContext()
                .getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        webViewSettings = plugin.getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);

        // Create important directories
        createDirectory(new File(plugin.getContext().getFilesDir(), bundlesDirectory));

        // Check whenever the app crashed and if we should block faulty bundles
        MAIN_HANDLER.post(() -> LIVE_UPDATE_EXECUTOR.execute(() -> {
            try {
                // Runs after the constructor has returned, so it can observe preference writes
                // made below; any failure is only logged and never reaches the caller.
                handlePreviousLaunchCrashIfAny();
            } catch (Exception e) {
                Logger.error("RbiLiveUpdates", "Error while checking crash state: " + e.getMessage(), e);
            }
        }));

        // When disabled, neither the next server path nor the stored version code is touched, so a
        // later enabled launch still sees any binary change.
        if (config.getEnabled()) {
            // The stored code defaults to 0, so the first enabled run counts as updated; e.g.
            // stored 41 and installed 42 returns true and resets the next path to built-in assets.
            if (wasBinaryUpdated()) {
                setNextCapacitorServerPath(defaultWebAssetDir);
            } else {
                // With the same binary, the currently running downloaded bundle must stop this
                // timer before readyTimeout or it is rolled back.
                startRollbackTimer();
            }

            Log.d("RbiLiveUpdates", "LiveUpdates enabled - storing current version code" + lastVersionCodeKey);

            Map<String, String> attributes = LiveUpdates.createAttributesMap("status", "stable");

            DatadogLogger.logTelemetry("LiveUpdates_enabled_test", null, enrichMap(attributes));


            Log.d("RbiLiveUpdates", "LiveUpdates version code: " + this.getPackageInfo().versionCode);

            // Saving the code after the check makes the next launch with the same binary take the
            // rollback-timer branch.
            preferences.edit().putInt(lastVersionCodeKey, this.getPackageInfo().versionCode).apply();
        }

        // Initialize success flag if not present
        if (!preferences.contains(lastLaunchSucceededKey)) {
            preferences.edit().putBoolean(lastLaunchSucceededKey, true).apply();
        }
    }

    /**
     * Stops rollback timer
     */
    public void stopRollbackTimerExternal() {
        Log.d("RbiLiveUpdates", "Stopping rollback timer externally");
        // Cancels every pending rollback callback on rollbackHandler, so the running bundle stays
        // active for this session.
        stopRollbackTimer();
    }

    /**
     * Notify app the bundle is stable
     */
    public void notifyAppStable() {
        // Derived from the bridge's current server path, so this records stability for whatever
        // bundle is actually running, including "public".
        String currentBundleId = getCurrentBundleId();

        Log.d("RbiLiveUpdates", "notifyAppStable called for bundle: " + currentBundleId);

        // Clearing the pending flag makes the next crash check skip counting; the crash counter is
        // reset to 0, but any blockedUntil entry for the bundle is left as it is.
        Map<String, String> attributes = LiveUpdates.createAttributesMap(
                "bundle_id", currentBundleId,
                "status", "stable"
        );

        DatadogLogger.logTelemetry(
                "live_update_bundle_stable",
                null,
                enrichMap(attributes)
        );

        // Mark success for this bundle
        preferences.edit()
                .putBoolean(lastLaunchSucceededKey, true)
                .putString(lastAppliedBundleKey, currentBundleId)
                .apply();

        // Clear crash counter for this bundle since it's stable now
        preferences.edit().putInt(crashCountKeyPrefix + currentBundleId, 0).apply();
    }

    public void reload() {
        Log.d("RbiLiveUpdates", "RBI: reload... ");
        // Defaults to "public" when nothing was ever scheduled, which makes the reload fall back
        // to the built-in assets.
        String nextBundle = webViewSettings.getString("serverBasePath", defaultWebAssetDir);

        // Switches the bridge and reloads the web view immediately; the rollback timer started
        // below gives the new bundle readyTimeout to report in.
        setCurrentCapacitorServerPath(nextBundle);

        String bundleId = "public";
        if (!nextBundle.equals(defaultWebAssetDir)) {
            // The bundle id is the last path segment; e.g. ".../rbi-live-updates/abc123" gives
            // "abc123".
            bundleId = new File(nextBundle).getName();
        }

        Map<String, String> attributes = LiveUpdates.createAttributesMap(
                "bundleId", bundleId,
                "status", "activated"
        );

        DatadogLogger.logTelemetry("live_update_bundle_activated",null, enrichMap(attributes));

        startRollbackTimer();
    }

    /**
     * Returns {currentBundleId, nextBundleId}; nextBundleId is null whenever nothing new was
     * scheduled. Network and manifest errors propagate to the caller after telemetry.
     */
    public JSObject sync() throws Exception {

        JSObject response = new JSObject();

        String currentBundleId = getCurrentBundleId();

        String serverBasePath = getCapacitorServerBasePath();

        response.put("currentBundleId", getCurrentBundleId());

        Logger.debug("RbiLiveUpdates", "Sync started, current bundle: " + currentBundleId);

        Map<String, String> syncStartedAttributes = LiveUpdates.createAttributesMap(
                "bundleId", currentBundleId,
                "serverBasePath", serverBasePath,
                "status", "started"
        );

        DatadogLogger.logTelemetry("live_updates_sync_started", null, enrichMap(syncStartedAttributes));

        if (!config.getEnabled()) {
            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                    "bundleId", currentBundleId,
                    "status", "disabled"
            );

            DatadogLogger.logTelemetry("live_updates_disabled", null, enrichMap(attributes));
            response.put("nextBundleId", null);
            return response;
        }

        // Runs before the download and removes every bundle directory other than the running one,
        // including previously scheduled but unapplied bundles and leftover "_tmp" directories.
        deleteUnusedBundles();

        // A sync call counts as the app being alive, so a pending rollback is cancelled here.
        stopRollbackTimer();

        // get latest bundle if new
        String latestBundleId = getLatestBundleId();

        if (latestBundleId == null) {
            Logger.debug("RbiLiveUpdates", "No update available.");

            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                    "bundleId", currentBundleId,
                    "status", "no_update"
            );
            DatadogLogger.logTelemetry("live_updates_bundle_available", null, enrichMap(attributes));

            response.put("nextBundleId", null);
            return response;
        }

        // If the latest bundle is previously blocked due to crashes, skip applying
        if (isBundleBlocked(latestBundleId)) {
            Logger.debug("RbiLiveUpdates", "Bundle " + latestBundleId + " is currently blocked due to previous crashes.");

            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                    "bundleId", latestBundleId,
                    "status", "blocked",
                    "error", "cooldown_active"
            );
            DatadogLogger.logTelemetry("live_updates_bundle_blocked", null, enrichMap(attributes));

            response.put("nextBundleId", null);
            return response;
        }

        if (this.bundleExists(latestBundleId)) {
            Logger.debug("RbiLiveUpdates", "Bundle " + latestBundleId + " already exists.");

            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                    "bundleId", latestBundleId,
                    "status", "already_present"
            );
            DatadogLogger.logTelemetry("live_updates_bundle_already_present", null, enrichMap(attributes));
            // Nothing is scheduled when the latest bundle is the one running; e.g. current "abc",
            // latest "abc" gives null, while latest "def" schedules "def".
            String toUse = latestBundleId.equals(currentBundleId) ? null : latestBundleId;

            if (toUse != null) {
                this.setNextBundle(latestBundleId);
            }

            response.put("nextBundleId", toUse);
            return response;
        }

        // Bundle not present and not blocked, download it and set next bundle
        try {
            // On failure, downloadBundle has already removed partial directories; the exception is
            // reported and rethrown, so the lines after the try block do not run.
            this.downloadBundle(latestBundleId);

            this.setNextBundle(latestBundleId);

            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                        "bundleId", latestBundleId,
                        "status", "success"
            );

            DatadogLogger.logTelemetry(
                        "live_updates_bundle_download_success",
                        null,
                        enrichMap(attributes)
            );
        } catch (Exception e) {
            Logger.error("RbiLiveUpdates", "Sync background failed", e);

            Map<String, String> attributes = LiveUpdates.createAttributesMap(
                        "bundleId", latestBundleId,
                        "status", "failed",
                        "error", e.getMessage()
            );
            DatadogLogger.logTelemetry(
                        "live_updates_bundle_download_failed",
                        null,
                        enrichMap(attributes)
            );

            throw e;
        }

        // The final directory exists once the try block succeeds, so this call logs "already
        // exists" and returns, and setNextBundle rewrites the same path and logs another scheduled
        // event.
        this.downloadBundle(latestBundleId);

        this.setNextBundle(latestBundleId);

        response.put("nextBundleId", latestBundleId);

        return response;
    }

    /**
     * Streams the file through SHA-256 and returns the digest in Base64 without line breaks (44
     * characters for 32 bytes), the format that manifest checksums are compared against.
     */
    private String getChecksum(File file) throws Exception {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            Buffer buffer = new Buffer();

            while (true) {
                // Each read appends up to 2048 bytes and returns -1 at end of file; readByteArray
                // drains the buffer, so every chunk is hashed exactly once.
                long read = source.read(buffer, 2048);

                if (read == -1) {
                    break;
                }

                byte[] data = buffer.readByteArray();

                md.update(data);
            }

            byte[] digest = md.digest();

            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.error("RbiLiveUpdates", e.getMessage(), e);
            // The original IOException is logged and replaced, so callers see only "checksum
            // calculation failed".
            throw new Exception("checksum calculation failed");
        }
    }

    private void verifyFile(File file, String checksum) throws Exception {
        // A null checksum means the caller asked for no verification, as with the manifest
        // download.
        if (checksum == null) {
            return;
        }

        String downloadedChecksum = this.getChecksum(file);

        // Both sides are trimmed, so stray whitespace or a trailing newline in the manifest value
        // does not cause a mismatch.
        if (!downloadedChecksum.trim().equals(checksum.trim())) {
            throw new Exception("checksum mismatch");
        }
    }

    private FileInputStream downloadBundleFile(String bundleId, String file, File destDir, String checksum) throws Exception {
        ResponseBody body = this.httpClient.execute(bundleId + "/" + file);

        if (body == null) {
            Exception rbiError = new Exception("download failed: server returned null body for " + file);
            Logger.error("RbiLiveUpdates", rbiError.getMessage(), rbiError);
            throw rbiError;
        }


        File target;
        try {
            // Rejects hrefs that escape destDir, such as "../x"; the body is closed here because
            // writeFile, which would otherwise close it, is never reached.
            target = resolveInside(destDir, file);
        } catch (Exception e) {
            body.close();
            throw e;
        }

        // writeFile closes the body's stream when it finishes; the file is fully written before
        // checksum verification reads it back.
        writeFile(body.byteStream(), target);

        if (checksum != null) {
            this.verifyFile(target, checksum);
        }

        // Returns a fresh stream over the written file, which the caller must close; the manifest
        // caller hands it to loadManifest, which closes it.
        return new FileInputStream(target);
    }

    private void copyCurrentBundleFile(String file, File destDir) throws Exception {
        // The target is validated before the source is opened, so an escaping href fails without
        // opening anything.
        File target = resolveInside(destDir, file);

        InputStream stream = this.loadFromCurrentBundle(file);

        if (stream == null) {
            // Reached when the running bundle lacks a file its own manifest listed, or when the
            // path check inside loadFromBundle failed.
            throw new Exception("Failed to copy current bundle file: source not found: " + file);
        }

        this.writeFile(stream, target);
    }

    private void downloadBundleFiles(String bundleId, File tmpDir) throws Exception {
        // Blocks on network I/O and on awaitTermination, so it refuses to run on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("downloadBundleFiles() must not run on main thread");
        }

        // If the running bundle has no manifest, an empty one is used, so every item of the new
        // bundle is downloaded.
        Manifest currentManifest = this.loadCurrentManifest();

        // Downloaded without a checksum into tmpDir, so it is copied into the final bundle and
        // becomes the "current" manifest for the next sync.
        InputStream manifestStream = this.downloadBundleFile(bundleId, manifestFileName, tmpDir, null);
        Manifest newManifest = this.loadManifest(manifestStream);

        // Sized at twice the core count, with a minimum of 1; e.g. 4 cores give 8 download
        // threads.
        ExecutorService executor = Executors.newFixedThreadPool(
                        Math.max(1, Runtime.getRuntime().availableProcessors() * 2)
        );

        List<Future<?>> futures = new ArrayList<>();

        Log.d("RbiLiveUpdates", "RBI: downloadBundleFiles... ");

        try {

            for (ManifestItem item : newManifest.getItems()) {
                Future<?> future = executor.submit(() -> {
                    try {
                        // Items are matched by href; an equal checksum means the file is copied
                        // from the running bundle, otherwise it is downloaded and verified.
                        Optional<ManifestItem> currentItem = currentManifest.getItem(item.getHref());

                        if (currentItem.isPresent() && currentItem.get().getChecksum().equals(item.getChecksum())) {
                            Logger.debug("RbiLiveUpdates", "Copying existing item: " + item.getHref());

                            copyCurrentBundleFile(item.getHref(), tmpDir);
                        } else {
                            Logger.debug("RbiLiveUpdates", "Downloading item: " + item.getHref());
                            // The returned stream is closed at once because only the written file
                            // is needed.
                            downloadBundleFile(bundleId, item.getHref(), tmpDir, item.getChecksum()).close();
                        }
                        return null;
                    } catch (Exception e) {
                        Logger.error("RbiLiveUpdates", "Failed to download file: " + item.getHref(), e);
                        throw e;
                    }
                });

                futures.add(future);
            }

            // No more tasks are accepted; tasks already submitted still run.
            executor.shutdown();

            // The 60-second limit covers the whole bundle, not each file.
            boolean finished = executor.awaitTermination(60, TimeUnit.SECONDS);

            if (!finished) {
                // Interrupts running tasks; tasks still queued are dropped.
                executor.shutdownNow();
                // Tasks still queued never run, so their futures would never complete.
                throw new Exception("Bundle download timed out");
            }

        } catch (InterruptedException e) {
            executor.shutdownNow();

            Thread.currentThread().interrupt();

            throw new Exception("Bundle download interrupted", e);
        }

        // Propagate errors
        for (Future<?> future : futures) {
            try {
                // After termination every future is complete, so get() does not block; the first
                // failure in manifest order is wrapped and rethrown, and partial files stay in
                // tmpDir for the caller to remove.
                future.get(); // rethrows execution exceptions
            } catch (Exception e) {
                throw new Exception("Failed to download one or more bundle files", e);
            }
        }
    }

    /**
     * Builds the bundle in "<id>_tmp", checks that index.html and the manifest exist, copies the
     * tree into the final directory, then records the install as pending stability. Returns early
     * if the final directory exists.
     */
    private void downloadBundle(String bundleId) throws Exception {
        // Install in a lock so other threads don't step on each other
        synchronized (INSTALL_LOCK) {
            Logger.debug("RbiLiveUpdates", "Downloading bundle: " + bundleId);

            // Double-brace initialization creates an anonymous HashMap subclass; enrichMap then
            // adds device keys to this same map.
            Map<String, String> attributes = new HashMap<>() {{
                put("bundleId", bundleId);
                put("status", "started");
            }};
            DatadogLogger.logTelemetry(
                    "live_updates_bundle_download_started",
                    null,
                    enrichMap(attributes)
            );

            File finalBundleDir = buildBundleDirectoryFor(bundleId);
            File bundlesRoot = finalBundleDir.getParentFile();
            // The bundles root can be missing if it was removed after construction, so it is
            // recreated here.
            if (!bundlesRoot.exists() && !bundlesRoot.mkdirs()) {
                throw new Exception("Failed to create bundle parent dir");
            }

            // If final already exists, treat as already installed
            if (finalBundleDir.exists()) {
                Logger.warn("RbiLiveUpdates", "Bundle already exists, skipping install: " + bundleId);
                return;
            }

            // Temp directory next to the final bundle directory
            File tmpDir = createDirectory(new File(bundlesRoot, finalBundleDir.getName() + "_tmp"));

            boolean success = false;

            try {
                // 1) Download files into tmpDir
                this.downloadBundleFiles(bundleId, tmpDir);

                // index.html must be at the bundle root, since the final directory becomes the web
                // server base path.
                File tmpIndex = new File(tmpDir, "index.html");
                if (!tmpIndex.exists()) {
                    Map<String, String> attributes2 = new HashMap<>() {{
                        put("bundleId", bundleId);
                        put("status", "failed");
                        put("error", "index_html_missing");
                    }};
                    DatadogLogger.logTelemetry(
                            "live_updates_bundle_download_failed",
                            null,
                            enrichMap(attributes2)
                    );
                    throw new Exception("index.html missing in bundle");
                }

                // The manifest written by downloadBundleFiles must be present so it travels with
                // the bundle.
                File tmpManifest = new File(tmpDir, manifestFileName);

                if (!tmpManifest.exists()) {
                    Map<String, String> attributes3 = new HashMap<>() {{
                        put("bundleId", bundleId);
                        put("status", "failed");
                        put("error", "manifest_missing");
                    }};
                    DatadogLogger.logTelemetry(
                            "live_updates__bundle_download_failed",
                            null,
                            enrichMap(attributes3)
                    );
                    throw new Exception("manifest missing for signature verification");
                }

                // 2) Copy files into final bundle directory
                if (!finalBundleDir.mkdirs()) {
                    Map<String, String> attributes4 = new HashMap<>() {{
                        put("bundleId", bundleId);
                        put("status", "failed");
                        put("error", "final_bundle_dir_create_failed");
                    }};
                    DatadogLogger.logTelemetry(
                            "live_updates_bundle_atomic_commit_failed",
                            null,
                            enrichMap(attributes4)
                    );
                    throw new Exception("Failed to create final bundle dir");
                }
                // Copies every file from tmpDir; the tmp tree is removed later in the finally
                // block.
                copyDirectoryRecursively(tmpDir, finalBundleDir);

                File finalIndex = new File(finalBundleDir, "index.html");
                // Rechecks the entry page after the copy so an incomplete copy is not recorded as
                // installed.
                if (!finalIndex.exists()) {
                    Map<String, String> attributes5 = new HashMap<>() {{
                        put("bundleId", bundleId);
                        put("status", "failed");
                        put("error", "bundle_verification_failed");
                    }};
                    DatadogLogger.logTelemetry(
                            "live_updates_bundle_atomic_commit_failed",
                            null,
                            enrichMap(attributes5)
                    );
                    throw new Exception("Bundle verification failed after copy");
                }
                // Marks the commit point; after this, a failure in the code below does not delete
                // the installed bundle.
                success = true;

                // Setting the launch flag to false means that, until notifyAppStable() runs, a
                // relaunch of this bundle within 2 minutes of this timestamp counts as a crash.
                preferences.edit()
                        .putString(lastAppliedBundleKey, bundleId)
                        .putLong(lastAppliedTimestampKey, System.currentTimeMillis())
                        .putBoolean(lastLaunchSucceededKey, false) // will be set to true when stable
                        .apply();

                Logger.debug("RbiLiveUpdates", "Bundle installed successfully: " + bundleId);

                Map<String, String> attributes6 = new HashMap<>() {{
                    put("bundleId", bundleId);
                    put("status", "success");
                }};
                DatadogLogger.logTelemetry(
                        "live_updates_bundle_atomic_commit_success",
                        null,
                        enrichMap(attributes6)
                );
            } catch (Exception e) {
                // Only failures before the commit point remove the final directory, so a complete
                // bundle is never deleted here.
                if (!success) {
                    // Install failed before commit, remove the partial final bundle
                    deleteDirectory(finalBundleDir);
                }

                Map<String, String> attributes7 = new HashMap<>() {{
                    put("bundleId", bundleId);
                    put("status", "failed");
                    put("error", e.getMessage());
                }};
                DatadogLogger.logTelemetry(
                        "live_updates_bundle_install_failed",
                        null,
                        enrichMap(attributes7)
                );

                // The original exception is rethrown after telemetry; the finally block still
                // removes tmpDir.
                throw e;
            } finally {
                // Always remove tmp
                deleteDirectory(tmpDir);
            }
        }
    }


    private File buildBundleDirectoryFor(String bundleId) {
        // Ids reach this method from getLatestBundleId, which has passed resolveInside, or from
        // the last segment of the bridge path.
        return new File(plugin.getContext().getFilesDir(), bundlesDirectory + "/" + bundleId);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. A trailing separator is appended to the
     * base so a sibling such as ".../rbi-live-updates2" does not pass. A child that resolves to
     * the base itself, such as ".", lacks that separator and is also rejected.
     */
    private File resolveInside(File baseDir, String child) throws IOException {
        File target = new File(baseDir, child);
        String basePath = baseDir.getCanonicalPath() + File.separator;

        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Path outside of base directory: " + child);
        }

        return target;
    }

    /**
     * The mkdirs result is ignored; failures show up later, when files are written into the
     * directory.
     */
    private File createDirectory(File  destDir) {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        return destDir;
    }

    /**
     * Overwrites destFile and creates parent directories for nested hrefs such as "assets/app.js";
     * both the sink and the input stream are closed even when the copy fails.
     */
    private void writeFile(InputStream inputStream, File destFile) throws Exception {
        Source source = Okio.source(inputStream);

        File parent = destFile.getParentFile();
        parent.mkdirs();

        BufferedSink sink = Okio.buffer(Okio.sink(destFile));

        try {
            sink.writeAll(source);
        } finally {
            sink.close();
            inputStream.close();
        }
    }

    /**
     * Works on a single file as well as a tree; existing target files are replaced, and an
     * unreadable directory listing (null) is skipped.
     */
    private void copyDirectoryRecursively(File sourceDir, File targetDir) throws Exception {
        if (sourceDir.isDirectory()) {
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String[] children = sourceDir.list();
            if (children != null) {
                for (String child : children) {
                    copyDirectoryRecursively(
                            new File(sourceDir, child),
                            new File(targetDir, child)
                    );
                }
            }
        } else {
            Files.copy(
                    sourceDir.toPath(),
                    targetDir.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * Unlike loadManifest, a missing current manifest is not an error: an empty manifest is built
     * directly, which bypasses the empty-array check.
     */
    private Manifest loadCurrentManifest() throws Exception {
        InputStream stream = loadFromCurrentBundle(manifestFileName);

        if (stream == null) {
            Log.d("RbiLiveUpdates", "No current manifest found, returning empty manifest");
            return new Manifest(new JSONArray());
        }

        return loadManifest(stream);
    }

    /**
     * Always closes the stream. Every error is wrapped with a "MANIFEST_PARSE_FAILED: " prefix,
     * e.g. "MANIFEST_PARSE_FAILED: MANIFEST_EMPTY_ARRAY: ...". A null stream fails before the try
     * block and is not wrapped.
     */
    private Manifest loadManifest(InputStream stream) throws Exception {
        if (stream == null) {
            throw new Exception("MANIFEST_MISSING: Manifest input stream is null");
        }

        try {
            Source source = Okio.source(stream);
            BufferedSource bufferedSource = Okio.buffer(source);

            String jsonString = bufferedSource.readUtf8();

            // Whitespace-only content is rejected before JSON parsing.
            if (jsonString == null || jsonString.trim().isEmpty()) {
                throw new Exception("MANIFEST_EMPTY: Manifest file is empty or invalid");
            }

            JSONArray manifestJson;
            try {
                manifestJson = new JSONArray(jsonString);
            } catch (Exception e) {
                throw new Exception("MANIFEST_INVALID_JSON: Failed to parse JSON - " + e.getMessage(), e);
            }

            // An empty array is rejected, so every downloaded bundle must list at least one file.
            if (manifestJson.length() == 0) {
                throw new Exception("MANIFEST_EMPTY_ARRAY: Manifest JSON array is empty");
            }

            Manifest manifest = new Manifest(manifestJson);

            return manifest;

        } catch (Exception e) {
            Logger.error("RbiLiveUpdates", "Manifest parsing failed", e);
            throw new Exception("MANIFEST_PARSE_FAILED: " + e.getMessage(), e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.error("RbiLiveUpdates", "Failed to close manifest stream", e);
            }
        }
    }

    /**
     * A null path or "public" maps to "public"; any other path yields its last segment, which is
     * the bundle directory name.
     */
    private String getCurrentBundleId() {
        String path = plugin.getBridge().getServerBasePath();

        if (path == null) {
            return "public";
        }

        if (path.equals(defaultWebAssetDir)) {
            return "public";
        }

        File file = new File(path);

        return file.getName();
    }

    /**
     * Expects a JSON object such as {"bundleId": "abc123"}. The id is passed through resolveInside
     * against the bundles directory, so "../x" throws instead of being returned.
     */
    private String getLatestBundleId() throws Exception {

        String fileName = "latest.json";

        Logger.debug("RbiLiveUpdates", "Fetching latest bundle from: " + fileName);

        ResponseBody response = this.httpClient.execute(fileName);

        if (response == null) {
            throw new Exception("LATEST_JSON_NULL");
        }

        String body;

        try {
            body = response.string();
        } finally {
            response.close();
        }

        if (body == null || body.trim().isEmpty()) {
            throw new Exception("LATEST_JSON_EMPTY");
        }

        Logger.debug("RbiLiveUpdates", "latest.json = " + body);

        JSONObject json = new JSONObject(body);

        if (!json.has("bundleId")) {
            throw new Exception("LATEST_JSON_MISSING_bundleId");
        }

        String bundleId = json.getString("bundleId");

        resolveInside(new File(plugin.getContext().getFilesDir(), bundlesDirectory), bundleId);

        return bundleId;
    }

    /**
     * Returns null when the file is missing, which callers treat as "not present" rather than as
     * an error.
     */
    private InputStream loadFromCurrentBundle(String fileName) {

        String bundleId = this.getCurrentBundleId();
        Log.d("RbiLiveUpdates", "Loading from current bundle: " + fileName + " in " + bundleId);

        if (bundleId.equals("public")) {
            return this.loadFromAssets(fileName);
        }

        return this.loadFromBundle(bundleId, fileName);
    }

    private InputStream loadFromAssets(String fileName) {
        AssetManager assetManager = plugin.getContext().getAssets();

        try {
            // Built-in files live under "public/" in the APK assets.
            return assetManager.open("public/" + fileName);
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream loadFromBundle(String bundleId, String fileName) {
        File bundleDir = buildBundleDirectoryFor(bundleId);

        try {
            File file = resolveInside(bundleDir, fileName);
            return new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean bundleExists(String bundleId) {
        return buildBundleDirectoryFor(bundleId).exists();
    }

    /**
     * Deletes depth-first. listFiles() returns null for plain files, which ends the recursion, and
     * failed deletions are ignored.
     */
    private void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }

        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }

        dir.delete();
    }

    private void deleteUnusedBundles() {

        File filesDir = new File(plugin.getContext().getFilesDir(), bundlesDirectory);

        if (!filesDir.exists()) {
            return;
        }

        File[] files = filesDir.listFiles();

        for (File file : files) {
            String bundleId = file.getName();
            // Recomputed for each entry from the bridge's current path; a bundle directory
            // survives only if its name equals that id.
            String currentBundleId = this.getCurrentBundleId();

            if (bundleId.equals(currentBundleId) == false) {
                Logger.debug("RbiLiveUpdates", "Removing bundle: " + bundleId);

                this.deleteDirectory(file);
            }
        }
    }

    private void setNextBundle(String bundleId) {
        File file = buildBundleDirectoryFor(bundleId);

        Map<String, String> attributes = new HashMap<>() {{
            put("bundleId", bundleId);
            put("status", "scheduled_for_activation");
        }};

        DatadogLogger.logTelemetry(
                "live_updates_bundle_scheduled",
                null,
                enrichMap(attributes)
        );

        // Only persisted here; the bundle goes live on the next reload() or app start.
        setNextCapacitorServerPath(file.getPath());
    }

    private String getCapacitorServerBasePath() {
        return plugin.getBridge().getServerBasePath();
    }

    private void setCurrentCapacitorServerPath(String path) {
        Logger.debug("RbiLiveUpdates", "Setting current Capacitor server path to: " + path);

        // "public" is served from APK assets through setServerAssetPath; any other value is
        // treated as a filesystem directory. Both branches then reload the web view.
        if (path.equals(defaultWebAssetDir)) {
            plugin.getBridge().setServerAssetPath(path);
        } else {
            plugin.getBridge().setServerBasePath(path);
        }

        plugin.getBridge().reload();
    }

    private void setNextCapacitorServerPath(String path) {
        Logger.debug("RbiLiveUpdates", "Setting next Capacitor server path to: " + path);

        // commit() writes synchronously, so the path is on disk before this returns, unlike the
        // apply() calls used elsewhere.
        webViewSettings.edit().putString("serverBasePath", path).commit();
    }

    private void startRollbackTimer() {
        // Clears any earlier callback first, so at most one rollback is pending at a time.
        stopRollbackTimer();

        rollbackHandler.postDelayed(() -> {
            // Built-in assets need no rollback; only a downloaded bundle still running after
            // readyTimeout is abandoned.
            if (this.getCurrentBundleId().equals(defaultWebAssetDir) == false) {
                Logger.debug("RbiLiveUpdates", "Sync not called rolling back to built-in bundle");

                Map<String, String> attributes = new HashMap<>() {{
                    put("bundleId", getCurrentBundleId());
                    put("status", "rollback");
                    put("error", "ready_timeout");
                }};

                DatadogLogger.logTelemetry(
                        "live_updates_rollback_timeout",
                        null,
                        enrichMap(attributes)
                );

                // The path change is both persisted and applied immediately, and is posted to the
                // main looper before the bridge is driven.
                MAIN_HANDLER.post(() -> {
                    this.setNextCapacitorServerPath(defaultWebAssetDir);
                    this.setCurrentCapacitorServerPath(defaultWebAssetDir);
                });
            }
        }, config.getReadyTimeout());
    }

    private void stopRollbackTimer() {
        // A null token removes every callback and message queued on this handler.
        rollbackHandler.removeCallbacksAndMessages(null);
    }

    private boolean wasBinaryUpdated() throws PackageManager.NameNotFoundException {
        // Returns true whenever the stored code differs from the installed one, whether the code
        // went up or down.
        int previous = preferences.getInt(lastVersionCodeKey, 0);

        PackageInfo info = this.getPackageInfo();

        return previous != info.versionCode;
    }

    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = plugin.getContext();

        String packageName = context.getPackageName();

        // API 33 and later use the PackageInfoFlags overload; older releases use the int-flags
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.PackageInfoFlags.of(0)
            );

        } else {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        }
    }

    /**
     * Strips the PEM markers and all whitespace, then decodes Base64 with the Android decoder,
     * falling back to java.util.Base64. The key is read as an X.509 RSA key and checked with
     * SHA256withRSA. A mismatch returns false; a malformed key throws.
     */
    private boolean verifySignature(byte[] data, byte[] signatureBytes, String publicKeyPem) throws Exception {
        if (publicKeyPem == null || publicKeyPem.trim().isEmpty()) {
            throw new Exception("Public key PEM missing");
        }

        try {
            String cleanedKey = publicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");

            byte[] decoded;
            try {
                decoded = android.util.Base64.decode(cleanedKey, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException e1) {
                decoded = java.util.Base64.getDecoder().decode(cleanedKey);
            }

            X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data);

            return signature.verify(signatureBytes);
        } catch (Exception e) {
            Logger.error("RbiLiveUpdates", "Signature verification error: " + e.getMessage(), e);
            throw e;
        }
    }

    private boolean isBundleBlocked(String bundleId) {
        // 0 means never blocked; once the time has passed this returns false, although the stored
        // entry stays.
        long blockedUntil = preferences.getLong(blockedUntilKeyPrefix + bundleId, 0);
        if (blockedUntil == 0) {
            return false; // not blocked
        }
        return System.currentTimeMillis() < blockedUntil;
    }

    /**
     * Counts a crash only when the running bundle is the last installed one, stability was never
     * reported, and less than 2 minutes have passed since install. E.g. three such launches of
     * "abc" give a count of 3, which blocks "abc" for 12 hours and switches to built-in assets.
     */
    private void handlePreviousLaunchCrashIfAny() throws Exception {
        String lastApplied = preferences.getString(lastAppliedBundleKey, null);
        long lastAppliedTs = preferences.getLong(lastAppliedTimestampKey, 0L);
        boolean lastLaunchSucceeded = preferences.getBoolean(lastLaunchSucceededKey, true);

        // With no recorded install there is nothing to check.
        if (lastApplied == null) {
            return; // first run
        }

        String currentBundleId = this.getCurrentBundleId();
        long now = System.currentTimeMillis();

        if (currentBundleId.equals(lastApplied)
                && !lastLaunchSucceeded
                && (now - lastAppliedTs) < CRASH_WINDOW_MS) {

            // Increment crash count
            String countKey = crashCountKeyPrefix + lastApplied;
            // The count is never reset by this method, so launches that qualify keep accumulating
            // until notifyAppStable() resets it.
            int count = preferences.getInt(countKey, 0) + 1;
            preferences.edit().putInt(countKey, count).apply();
            Logger.debug("RbiLiveUpdates", "Detected possible crash for bundle " + lastApplied + " (count=" + count + ")");

            if (count >= CRASH_THRESHOLD) {
                // Mark bundle as blocked
                long blockedUntil = now + ROLLBACK_COOLDOWN_MS;
                // Starts the cooldown at the moment of detection; sync() checks this value through
                // isBundleBlocked.
                preferences.edit().putLong(blockedUntilKeyPrefix + lastApplied, blockedUntil).apply();

                Logger.debug("RbiLiveUpdates", "Bundle " + lastApplied + " blocked until " + blockedUntil + " due to repeated crashes. Rolling back to built-in bundle.");

                Map<String, String> attributes = new HashMap<>() {{
                    put("bundleId", lastApplied);
                    put("status", "blocked");
                    put("error", "crash_threshold_exceeded");
                }};

                DatadogLogger.logTelemetry(
                        "live_updates_crash_threshold_exceeded",
                        null,
                        enrichMap(attributes)
                );

                // Roll back to built-in bundle for this run
                setNextCapacitorServerPath(defaultWebAssetDir);
                // Both the persisted next path and the live path are switched, so this run and
                // later launches use the built-in assets.
                setCurrentCapacitorServerPath(defaultWebAssetDir);
            }
        }
    }

    /**
     * Mutates and returns the same map. Any exception is swallowed, so keys added before the
     * failure stay and the later ones are missing.
     */
    private Map<String, String> enrichMap(Map<String, String> map) {

        try {

            String deviceId = Settings.Secure.getString(
                    plugin.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            map.put("deviceId", deviceId);
            map.put("deviceModel", android.os.Build.MODEL);
            map.put("osVersion", android.os.Build.VERSION.RELEASE);
            map.put("brand",DatadogPlugin.getBrand());
            map.put("country",DatadogPlugin.getCountry());

            PackageInfo packageInfo = this.getPackageInfo();

            map.put("appVersion", packageInfo.versionName != null ? packageInfo.versionName : "");
            map.put("buildNumber", String.valueOf(packageInfo.versionCode));
            map.put("appBundleId", plugin.getContext().getPackageName());

        } catch (Exception e) {}

        return map;
    }

    /**
     * Takes alternating keys and values; an odd count throws. Values may be null, such as
     * e.getMessage(), and a repeated key keeps its last value.
     */
    private static Map<String, String> createAttributesMap(String... args) {
        Map<String, String> map = new HashMap<>();

        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Key-value pairs must be even");
        }

        for (int i = 0; i < args.length; i += 2) {
            String key = args[i];
            String value = args[i + 1];

            map.put(key, value);
        }

        return map;
    }
}
