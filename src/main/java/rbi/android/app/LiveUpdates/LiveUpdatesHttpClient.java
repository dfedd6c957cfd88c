package rbi.android.app.LiveUpdates;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches files from the live updates server, by path below its base URL.
 */
public class LiveUpdatesHttpClient {
    private final OkHttpClient client;
    private final String url;

    /** httpTimeout (ms) bounds connecting and each read. */
    public LiveUpdatesHttpClient(String url, int httpTimeout) {
        this.url = url.endsWith("/") ? url : url + "/";
        this.client = new OkHttpClient.Builder().connectTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(httpTimeout, TimeUnit.MILLISECONDS).build();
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
