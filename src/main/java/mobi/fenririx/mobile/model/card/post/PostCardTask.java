package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.mobile.model.card.CardData;

/**
 * One row of the queued_cards table as TaskQueue.next() hands it out.
 */
public class PostCardTask {
    /** The row's _id. */
    public long id;
    /** QueuedCards.STATUS_*. */
    public int status;
    public CardData card;
    /**
     * Never null as handed out by next(), which drops rows lacking card or params.
     */
    public PostCardParams params;
    public String requestKey;
}
