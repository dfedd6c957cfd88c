/*
 * Checks that the Braze plugin's getContentCards call hands a user's stored content cards to the
 * web layer as JSON, and rejects when the user has none. contentCardsOf launches the app, switches
 * Braze to the named user, writes serialized cards into that user's storage and waits for Braze's
 * count to match. contentCards then makes the web call, has Braze answer from its cache and pumps
 * the main looper until the call is resolved or rejected. Both helpers share the activity field,
 * so contentCardsOf must run first.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braze.Braze;
import com.braze.BrazeInternal;
import com.braze.enums.CardKey;
import com.braze.enums.CardType;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrazePluginTest {

    /**
     * Set by contentCardsOf and read by contentCards; it is null before the first launch.
     */
    private MainActivity activity;

    /** getContentCards's answer for a Braze user whose stored cards are the given ones (in Braze's JSON form). */
    WebCall contentCardsOf(String user, JSONObject... cards) throws Exception {
        activity = MainActivityTest.launch().get();
        Braze braze = Braze.getInstance(activity);
        // Another listener of the app's, so Braze holds no update from storing the cards for the call.
        braze.subscribeToContentCardsUpdates(event -> { });
        braze.changeUser(user);
        for (JSONObject card : cards) {
            BrazeInternal.addSerializedContentCardToStorage(activity, card.toString(), user);
        }
        // Polls at most 100 times at 50 ms, about five seconds. If the count never matches, the
        // loop ends quietly and the call still runs.
        for (int i = 0; i < 100 && braze.getContentCardCount() != cards.length; i++) {
            Thread.sleep(50);
        }
        return contentCards();
    }

    /** getContentCards's answer from the launched app. */
    WebCall contentCards() throws Exception {
        Braze braze = Braze.getInstance(activity);
        WebCall call = WebCall.call(activity.getBridge(), "BrazePlugin", "getContentCards", new JSObject());
        // Braze's server can't be had: Braze answers from its own store of the user's cards.
        braze.requestContentCardsRefreshFromCache();
        // Polls for up to the same five seconds, idling the main looper each round so callbacks
        // queued on the main thread can answer the call.
        for (int i = 0; i < 100 && call.resolved == null && call.rejected == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return call;
    }

    /**
     * Times are in seconds: created 1700000000, expiring 1800000000. Each given key is set to its
     * own enum name, so the expected JSON shows which key fed which field.
     */
    static JSONObject card(String id, CardType type, CardKey... texts) throws Exception {
        JSONObject card = new JSONObject().put(CardKey.ID.getKey(), id).put(CardKey.TYPE.getKey(), CardKey.getServerKeyFromCardType(type))
            .put(CardKey.CREATED.getKey(), 1700000000L).put(CardKey.EXPIRES_AT.getKey(), 1800000000L)
            .put(CardKey.EXTRAS.getKey(), new JSONObject().put("k", "v"));
        for (CardKey text : texts) {
            card.put(text.getKey(), text.name());
        }
        return card;
    }

    @Test
    public void contentCardsReachTheWebLayerAsJson() throws Exception {
        WebCall call = contentCardsOf("with-cards",
            card("c1", CardType.CAPTIONED_IMAGE, CardKey.CAPTIONED_IMAGE_TITLE, CardKey.CAPTIONED_IMAGE_DESCRIPTION, CardKey.CAPTIONED_IMAGE_IMAGE),
            card("c2", CardType.SHORT_NEWS, CardKey.SHORT_NEWS_TITLE, CardKey.SHORT_NEWS_DESCRIPTION, CardKey.SHORT_NEWS_IMAGE,
                CardKey.SHORT_NEWS_URL, CardKey.SHORT_NEWS_DOMAIN),
            card("c3", CardType.IMAGE, CardKey.IMAGE_ONLY_IMAGE));

        JSONArray cards = call.resolved.getJSONArray("cards");
        // Times come back in milliseconds, so 1700000000 becomes 1700000000000. A captioned image
        // gets empty url and domain, with the fields in this order.
        assertEquals("{\"id\":\"c1\",\"viewed\":false,\"created\":1700000000000,\"expiresAt\":1800000000000,\"extras\":{\"k\":\"v\"},"
            + "\"type\":\"CaptionedImage\",\"title\":\"CAPTIONED_IMAGE_TITLE\",\"description\":\"CAPTIONED_IMAGE_DESCRIPTION\","
            + "\"imageUrl\":\"CAPTIONED_IMAGE_IMAGE\",\"url\":\"\",\"domain\":\"\"}", cards.getString(0));
        // A short-news card is reported as ClassicImage, and its domain comes from
        // SHORT_NEWS_DOMAIN.
        assertEquals("ClassicImage SHORT_NEWS_DOMAIN", cards.getJSONObject(1).getString("type") + " " + cards.getJSONObject(1).getString("domain"));
        // An image-only card gets an empty title and no domain key at all.
        assertEquals("ImageOnly [] false", cards.getJSONObject(2).getString("type") + " [" + cards.getJSONObject(2).getString("title") + "] "
            + cards.getJSONObject(2).has("domain"));

        // An answered call hears no later update.
        call.resolved = null;
        // A fresh call on the same activity must resolve while the cleared first call stays null.
        assertNotNull(contentCards().resolved);
        assertNull(call.resolved);
    }

    @Test
    public void noContentCardsRejects() throws Exception {
        // With no cards stored, Braze's count is already zero, so the wait loop ends at once.
        WebCall call = contentCardsOf("without-cards");

        assertNull(call.resolved);
        assertEquals("No content cards available", call.rejected.getString("message"));
    }
}
