/*
 * Fetches a conversation's cards from the API and returns them as parsed by Parser through
 * ApiResponseHandler. Without an anchor card the request asks for the plain card list. With an
 * anchor card it asks for cards relative to that card in the given direction. getDirection lets
 * the caller tell which end of the gallery the result belongs to.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import android.content.Context;

import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.client.ResponseHandler;

public class LoadPictureListTask extends CallbackAsyncTask<List<BCCard>> {
    /**
     * These values are sent as the type query value, and only when an anchor card id is given.
     */
    public static final String DIRECTION_NEWER_THAN = "newer_than";
    public static final String DIRECTION_OLDER_THAN = "older_than";
    public static final String DIRECTION_MEDIUM = "medium";

    private Context context;
    private final String conversationId;
    private final String anchorCardId;
    private final String direction;

    public LoadPictureListTask(Context context, String conversationId, String anchorCardId,
            String direction) {
        this.context = context;
        this.conversationId = conversationId;
        this.anchorCardId = anchorCardId;
        this.direction = direction;
    }

    public LoadPictureListTask(Context context, String conversationId) {
        this.context = context;
        this.conversationId = conversationId;
        this.anchorCardId = null;
        // With no anchor, the direction is reported by getDirection but never sent, because the
        // URL without card_id leaves out the type parameter.
        this.direction = DIRECTION_MEDIUM;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    protected List<BCCard> doTask() throws Exception {
        final Parser parser = new Parser();
        ResponseHandler<List<BCCard>> responseHandler = new ApiResponseHandler<List<BCCard>>(parser);
        String url;
        if (anchorCardId == null) {
            url = "https://api.example/api/v4/conversations/" + conversationId + "/cards";
        } else {
            // For example, anchor "42" with DIRECTION_OLDER_THAN produces the query
            // card_id=42&type=older_than.
            url = "https://api.example/api/v4/conversations/" + conversationId + "/cards?card_id=" + anchorCardId
                    + "&type=" + direction;
        }
        return AppImpl.from(context).httpClient().execute(url, responseHandler);
    }
}
