package mobi.fenririx.mobile.model.card.post;

import mobi.fenririx.common.message.Message;

/**
 * Upload progress of a queued card: transferred of total bytes sent so far.
 */
public class PostProgress extends Message {

    public final long taskId;
    public final boolean inProgress;
    /**
     * Size of the whole request body. transferred counts up toward it; 51200 of 204800 is 25
     * percent.
     */
    public final long total;
    public final long transferred;

    public PostProgress(long taskId, boolean inProgress, long total, long transferred) {
        this.taskId = taskId;
        this.inProgress = inProgress;
        this.total = total;
        this.transferred = transferred;
    }
}
