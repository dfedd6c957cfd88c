/*
 * Drives the RbiLiveUpdates plugin end to end under Robolectric. Each test launches MainActivity
 * and serves the stubs/live-updates files from a MockWebServer bound where the plugin's url config
 * points. Plugin methods are then called as the web layer would call them. Tests cover downloading
 * and reloading a bundle, rollback when no sync follows a reload within readyTimeout, checksum and
 * manifest failures, blocking after crashes, and the enabled switch. The changed map lets a test
 * alter single served files; bundle is the directory the plugin is expected to write bundle-1
 * into.
 */
package rbi.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rbi.android.app.LiveUpdates.LiveUpdates;

/** RbiLiveUpdates through MainActivity's bridge, against the stand-in update server's files (stubs/live-updates). */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {
    /**
     * Resolved against the test process's working directory.
     */
    private static final File STUB = new File("stubs/live-updates");
    /** Files the server answers otherwise than the stub folder: path to body. */
    private final Map<String, String> changed = new HashMap<>();
    private final MockWebServer server = new MockWebServer();
    private Bridge bridge;
    private File bundle;

    @Before
    public void startAppAndServer() throws Exception {
        bridge = MainActivityTest.launch().get().getBridge();
        // The directory the plugin is expected to unpack bundle-1 into. Tests compare it with the
        // bridge's server base path.
        bundle = new File(bridge.getContext().getFilesDir(), "rbi-live-updates/bundle-1");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Drops the leading slash so the path names a file under STUB, e.g.
                // "/bundle-1/app.js" becomes "bundle-1/app.js".
                String path = request.getPath().substring(1);
                File file = new File(STUB, path);
                try {
                    // An entry in changed wins over the file; a path found in neither gets a 404.
                    return changed.containsKey(path) ? new MockResponse().setBody(changed.get(path))
                        : file.isFile() ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                        : new MockResponse().setResponseCode(404);
                } catch (Exception e) {
                    // dispatch cannot throw checked exceptions, so a failed file read is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        // Served where the app's plugin config (capacitor.config.json) points.
        URI url = URI.create(bridge.getPlugin("RbiLiveUpdates").getInstance().getConfig().getString("url"));
        // Binding to the configured host and port is what lets the plugin's own requests reach
        // this server. stopServer frees the port again for the next test.
        server.start(InetAddress.getByName(url.getHost()), url.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Calls the plugin on the bridge's plugin thread, as Capacitor runs the web layer's calls. */
    private WebCall call(String method, JSObject data) throws Exception {
        FutureTask<WebCall> task = new FutureTask<>(() -> WebCall.call(bridge, "RbiLiveUpdates", method, data));
        bridge.execute(task);
        // Waits until invoke returns on the plugin thread and fails after 30 seconds. Idling the
        // main looper afterwards runs work the plugin posted there, such as a reload.
        WebCall answer = task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private WebCall sync() throws Exception {
        return call("sync", new JSObject());
    }

    private void idleReadyTimeout() {
        int readyTimeout = bridge.getPlugin("RbiLiveUpdates").getInstance().getConfig().getInt("readyTimeout", 0);
        // Moves the main looper's clock one millisecond past readyTimeout, e.g. 1 ms when the key
        // is absent and reads as 0, so a timer set for that delay has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(readyTimeout + 1));
    }

    @Test
    public void syncDownloadsTheLatestBundleAndReloadServesIt() throws Exception {
        // A first sync reports bundle-1 and leaves the written app.js byte-for-byte equal to the
        // served one.
        assertEquals("bundle-1", sync().resolved.getString("nextBundleId"));
        assertArrayEquals(Files.readAllBytes(new File(STUB, "bundle-1/app.js").toPath()),
            Files.readAllBytes(new File(bundle, "app.js").toPath()));
        call("reload", new JSObject());
        assertEquals(bundle.getPath(), bridge.getServerBasePath());

        // A sync within readyTimeout finds the bundle current and keeps it.
        assertNull(sync().resolved.getString("nextBundleId"));
        idleReadyTimeout();
        // The sync above came after the reload, so the timeout passes with no rollback.
        assertEquals(bundle.getPath(), bridge.getServerBasePath());
    }

    @Test
    public void rollsBackToTheBuiltInBundleWhenTheAppDoesNotSyncInTime() throws Exception {
        sync();
        call("reload", new JSObject());
        idleReadyTimeout();
        // No sync followed the reload, so once readyTimeout passes the bridge serves the built-in
        // "public" folder again.
        assertEquals("public", bridge.getServerBasePath());
    }

    @Test
    public void checksumMismatchFailsTheSyncAndALaterSyncWorks() throws Exception {
        changed.put("bundle-1/app.js", "tampered");
        // The tampered body fails the file check and the partial bundle directory is removed.
        // Clearing changed then shows a failed sync leaves nothing that blocks the next one.
        assertEquals("Failed to download one or more bundle files", sync().rejected.getString("message"));
        assertFalse(bundle.exists());

        changed.clear();
        assertEquals("bundle-1", sync().resolved.getString("nextBundleId"));
    }

    @Test
    public void bundleWithoutIndexHtmlFails() throws Exception {
        JSONArray manifest = new JSONArray(new String(Files.readAllBytes(new File(STUB, "bundle-1/live-updates-manifest.json").toPath())));
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = manifest.length() - 1; i >= 0; i--) {
            if (manifest.getJSONObject(i).getString("href").equals("index.html")) manifest.remove(i);
        }
        changed.put("bundle-1/live-updates-manifest.json", manifest.toString());
        assertEquals("index.html missing in bundle", sync().rejected.getString("message"));
        assertFalse(bundle.exists());
    }

    @Test
    public void bundleCrashingThreeLaunchesIsBlockedAndSkipped() throws Exception {
        sync();
        // The plugin's private static executor is read by reflection so the test can wait on it
        // after each relaunch.
        Field executor = LiveUpdates.class.getDeclaredField("LIVE_UPDATE_EXECUTOR");
        executor.setAccessible(true);
        for (int launch = 1; launch <= 3; launch++) {
            // A relaunch before the bundle is marked stable counts as a crash.
            bridge = MainActivityTest.launch().get().getBridge();
            ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS); // the crash check ran
            shadowOf(Looper.getMainLooper()).idle();
            // Launches one and two still serve the bundle. After the third, the bundle is blocked
            // and the bridge falls back to "public".
            assertEquals(launch < 3 ? bundle.getPath() : "public", bridge.getServerBasePath());
        }
        // The blocked bundle is not offered again by a later sync.
        assertNull(sync().resolved.getString("nextBundleId"));
    }

    @Test
    public void disabledSyncAsksNoServer() throws Exception {
        assertEquals(Boolean.FALSE, call("setEnabled", new JSObject().put("enabled", false)).resolved.getBool("enabled"));
        assertEquals(Boolean.FALSE, call("getEnabled", new JSObject()).resolved.getBool("enabled"));
        assertNull(sync().resolved.getString("nextBundleId"));
        // With updates disabled, sync resolves without a bundle and the server has received no
        // request at all.
        assertEquals(0, server.getRequestCount());
    }
}
