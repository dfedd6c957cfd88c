/*
 * Answers a web-layer request for the current Braze content cards. getContentCards registers a
 * subscriber and then asks Braze for a refresh. The subscriber is in place before the refresh is
 * requested, so the update the refresh produces reaches it. On the update the subscriber removes
 * itself, turns each card into a flat JSON object with buildCardObject and resolves the call with
 * the list under "cards". A null or empty card list rejects the call instead.
 */
package rbi.android.app;

import com.braze.Braze;
import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.models.cards.CaptionedImageCard;
import com.braze.models.cards.Card;
import com.braze.models.cards.ImageOnlyCard;
import com.braze.models.cards.ShortNewsCard;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BrazePlugin")
public class BrazePlugin extends Plugin {

  // Constants
  private static final String BRAZE_PLUGIN_MSG = "BrazePlugin";
  private static final String ERROR_PROCESSING_CONTENT_CARDS_MSG = "Error processing content cards";
  private static final String NO_CONTENT_CARDS_AVAILABLE_MSG = "No content cards available";
  /**
   * Card times are multiplied by this to turn seconds into milliseconds for the web layer; for
   * example, 12 becomes 12000.
   */
  private static final int MILLI_SEC_IN_A_SEC = 1000;
  
  // Content card type names reported to the web layer
  private static final String CONTENT_CARD_IMAGE_ONLY_TYPE_STR = "ImageOnly";
  private static final String CONTENT_CARD_CAPTIONED_IMAGE_TYPE_STR = "CaptionedImage";
  private static final String CONTENT_CARD_CLASSIC_IMAGE_TYPE_STR = "ClassicImage";
  private static final String CONTENT_CARD_CONTROL_TYPE_STR = "Control";
  /**
   * Written in place of null or inapplicable fields, so every card reports the keys its type is
   * expected to have.
   */
  private static final String BLANK_STR = "";

  @PluginMethod
  public void getContentCards(PluginCall call) {
    Braze braze = Braze.getInstance(getContext());

    // Each call adds its own subscriber, tied to that call's PluginCall.
    braze.subscribeToContentCardsUpdates(new IEventSubscriber<ContentCardsUpdatedEvent>() {
      @Override
      public void trigger(ContentCardsUpdatedEvent contentCardsUpdatedEvent) {
        // Each call is answered by the first update only, so its subscriber goes with it.
        braze.removeSingleSubscription(this, ContentCardsUpdatedEvent.class);
        // All cards in the update are sent; none are filtered out here.
        List<Card> cardDataList = contentCardsUpdatedEvent.getAllCards();
      
        if (cardDataList == null || cardDataList.isEmpty()) {
          call.reject(NO_CONTENT_CARDS_AVAILABLE_MSG);
          return;
        }

        // A failure while converting any card rejects the whole call, so no partial list is
        // returned.
        try {
          JSONArray contentCardsArray = new JSONArray();
        
          for (Card cardData : cardDataList) {
            JSONObject contentCard = buildCardObject(cardData);
            contentCardsArray.put(contentCard);
          }
        
          JSObject ret = new JSObject();
          ret.put("cards", contentCardsArray);
        
          call.resolve(ret);
        } catch (Exception e) {
          call.reject(ERROR_PROCESSING_CONTENT_CARDS_MSG, e);
        }
      }
    });

    braze.requestContentCardsRefresh();
  }
  
  /**
   * Writes the fields common to all cards first, then the type-specific ones chosen by the card's
   * class. Captioned and short-news cards also get a "domain" key; image-only and fallback cards
   * do not.
   */
  private JSONObject buildCardObject(Card cardData) throws JSONException {
    JSONObject contentCard = new JSONObject();
    
    contentCard.put("id", cardData.getId());
    contentCard.put("viewed", cardData.getViewed());
    // For example, a created value of 5 seconds is stored as 5000. A negative expiry stays
    // negative after the multiplication.
    contentCard.put("created", cardData.getCreated() * MILLI_SEC_IN_A_SEC);
    contentCard.put("expiresAt", cardData.getExpiresAt() * MILLI_SEC_IN_A_SEC);
    // The card's extras map becomes a nested JSON object.
    contentCard.put("extras", new JSONObject(cardData.getExtras()));
    
    if (cardData instanceof ImageOnlyCard) {
      ImageOnlyCard imageCard = (ImageOnlyCard) cardData;
      contentCard.put("type", CONTENT_CARD_IMAGE_ONLY_TYPE_STR);
      // Image-only cards have no title or description, so both are blank.
      contentCard.put("title", BLANK_STR);
      contentCard.put("description", BLANK_STR);
      contentCard.put("imageUrl", imageCard.getImageUrl() != null ? imageCard.getImageUrl() : BLANK_STR);
      contentCard.put("url", imageCard.getUrl() != null ? imageCard.getUrl() : BLANK_STR);
    }
    else if (cardData instanceof CaptionedImageCard) {
      CaptionedImageCard captionedCard = (CaptionedImageCard) cardData;
      contentCard.put("type", CONTENT_CARD_CAPTIONED_IMAGE_TYPE_STR);
      contentCard.put("title", captionedCard.getTitle() != null ? captionedCard.getTitle() : BLANK_STR);
      contentCard.put("description", captionedCard.getDescription() != null ? captionedCard.getDescription() : BLANK_STR);
      contentCard.put("imageUrl", captionedCard.getImageUrl() != null ? captionedCard.getImageUrl() : BLANK_STR);
      contentCard.put("url", captionedCard.getUrl() != null ? captionedCard.getUrl() : BLANK_STR);
      contentCard.put("domain", captionedCard.getDomain() != null ? captionedCard.getDomain() : BLANK_STR);
    }
    else if (cardData instanceof ShortNewsCard) {
      ShortNewsCard shortNewsCard = (ShortNewsCard) cardData;
      // Short-news cards are reported to the web layer under the "ClassicImage" type name.
      contentCard.put("type", CONTENT_CARD_CLASSIC_IMAGE_TYPE_STR);
      contentCard.put("title", shortNewsCard.getTitle() != null ? shortNewsCard.getTitle() : BLANK_STR);
      contentCard.put("description", shortNewsCard.getDescription() != null ? shortNewsCard.getDescription() : BLANK_STR);
      contentCard.put("imageUrl", shortNewsCard.getImageUrl() != null ? shortNewsCard.getImageUrl() : BLANK_STR);
      contentCard.put("url", shortNewsCard.getUrl() != null ? shortNewsCard.getUrl() : BLANK_STR);
      contentCard.put("domain", shortNewsCard.getDomain() != null ? shortNewsCard.getDomain() : BLANK_STR);
    }
    else {
      // Any card class not matched above is labelled "Control", and all its text and link fields
      // are blank.
      contentCard.put("type", CONTENT_CARD_CONTROL_TYPE_STR);
      contentCard.put("title", BLANK_STR);
      contentCard.put("description", BLANK_STR);
      contentCard.put("imageUrl", BLANK_STR);
      contentCard.put("url", BLANK_STR);
    }
    
    return contentCard;
  }
}
