/*
 * Builds one ManifestItem per array element, keeping array order, and looks items up by an exact
 * href match.
 */
package rbi.android.app.LiveUpdates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A bundle's live-updates-manifest.json: one item per file.
 */
public class Manifest {
    private final List<ManifestItem> items = new ArrayList<>();

    public Manifest(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws when an element is not an object, and then the whole
            // constructor fails.
            items.add(new ManifestItem(json.getJSONObject(i)));
        }
    }

    public List<ManifestItem> getItems() {
        return items;
    }

    public Optional<ManifestItem> getItem(String href) {
        // With duplicate hrefs the first in array order wins, and no match gives an empty
        // Optional.
        return items.stream().filter(item -> item.getHref().equals(href)).findFirst();
    }
}
