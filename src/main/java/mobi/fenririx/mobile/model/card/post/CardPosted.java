package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

/**
 * Message posted once a card has been uploaded: the local picture file, the request key it was
 * queued with and the id the server gave the card.
 */
public class CardPosted extends Message {

    public final String fileName;
    /**
     * Lets a listener match this message to the upload it queued under the same key.
     */
    public final String requestKey;
    public final String postedCardId;

    public CardPosted(String fileName, String requestKey, String postedCardId) {
        this.fileName = fileName;
        this.requestKey = requestKey;
        this.postedCardId = postedCardId;
    }
}
