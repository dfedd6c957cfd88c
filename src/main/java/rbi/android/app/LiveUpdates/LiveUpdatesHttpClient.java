package rbi.android.app.LiveUpdates;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches files from the live updates server, by path below its base URL.
 */
public class LiveUpdatesHttpClient {
    private final OkHttpClient client = new OkHttpClient();
    private final String url;

    public LiveUpdatesHttpClient(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Returns the body of a successful response; any other status throws.
     */
    public ResponseBody execute(String path) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url + path).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + path);
        }
        return response.body();
    }
}
