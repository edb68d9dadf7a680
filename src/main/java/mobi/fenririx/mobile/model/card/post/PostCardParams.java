package mobi.fenririx.mobile.model.card.post;

import java.io.Serializable;

/**
 * What to do with a queued card besides uploading it. Travels as an intent extra and is stored
 * serialized in the queue's params column.
 */
public class PostCardParams implements Serializable {
    /**
     * Rows already stored in the queue are read back with this class. Keeping this value fixed
     * lets them still deserialize when fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** Ask the server to share the card on the linked social network (do_share). */
    public boolean postInFacebook;
    /** Render into the Pictures folder and add it to the camera roll before uploading. */
    public boolean saveCard;
    /** Keep the card's coordinates when it is added to the camera roll. */
    public boolean keepLocation;
    /** Upload the source picture as it is instead of a rendered card. */
    public boolean postOriginal;

    /**
     * postOriginal is not set here and starts false.
     */
    public PostCardParams(boolean postInFacebook, boolean saveCard, boolean keepLocation) {
        this.postInFacebook = postInFacebook;
        this.saveCard = saveCard;
        this.keepLocation = keepLocation;
    }
}
