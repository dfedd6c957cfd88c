/*
 * Launches MainActivity as the app starts and prints what it loaded: the web view's URL, the
 * index.html under the bridge's server base path, and the names of the registered plugins. It
 * asserts nothing; the ShadowLog output goes to standard out for reading.
 */
package rbi.android.app;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** The app's start (README): MainActivity launched under Robolectric as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = MainActivityTest.launch().get();
        Bridge bridge = activity.getBridge();
        System.out.println("Loaded page: " + bridge.getWebView().getUrl());
        try (InputStream page = activity.getAssets().open(bridge.getServerBasePath() + "/index.html")) {
            System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Bridge keeps its plugin map in a private field, read by reflection; the TreeMap prints
        // the names sorted.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Registered plugins: " + new TreeMap<>((Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
