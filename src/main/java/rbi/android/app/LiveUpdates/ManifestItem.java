package rbi.android.app.LiveUpdates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manifest entry: the file's path in the bundle and its base64 SHA-256 checksum.
 */
public class ManifestItem {
    private final String href;
    private final String checksum;

    public ManifestItem(JSONObject json) throws JSONException {
        this.href = json.getString("href");
        this.checksum = json.getString("checksum");
    }

    public String getHref() {
        return href;
    }

    public String getChecksum() {
        return checksum;
    }
}
