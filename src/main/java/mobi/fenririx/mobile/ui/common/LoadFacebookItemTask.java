/*
 * Runs in the background through CallbackAsyncTask and makes two requests with the given
 * HttpClient. It first fetches the Graph object for postId as a string and parses it into a
 * FacebookPhotoItem, then downloads the picture at the item's source url into targetFile. The item
 * is returned only after both steps succeed.
 */
package mobi.fenririx.mobile.ui.common;

import java.io.File;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhotoItem;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads one Facebook photo post from the Graph API and saves its picture ("source") to the given
 * file.
 */
class LoadFacebookItemTask extends CallbackAsyncTask<FacebookPhotoItem> {
    private final HttpClient httpClient;
    private final String postId;
    private final String accessToken;
    private final String targetFile;

    public LoadFacebookItemTask(HttpClient httpClient, String postId, String accessToken, String targetFile) {
        this.httpClient = httpClient;
        this.postId = postId;
        this.accessToken = accessToken;
        this.targetFile = targetFile;
    }

    @Override
    protected FacebookPhotoItem doTask() throws Exception {
        // postId and accessToken go into the url as given, without encoding.
        String url = "https://graph.facebook.com/" + postId + "?access_token=" + accessToken;
        String response = httpClient.execute(url, new StringResult());
        FacebookPhotoItem item;
        JsonParser parser = new JsonFactory().createJsonParser(response);
        try {
            // A reply that does not open with a JSON object, such as an empty body or an array,
            // fails here before any item is built.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new UnexpectedResponseException("Graph photo expected");
            }
            item = new FacebookPhotoItem(parser);
        } finally {
            // Closes the parser whether parsing succeeded or threw.
            parser.close();
        }
        // Without a source there is nothing to download, so the task fails instead of returning an
        // item with no file.
        if (item.source == null) {
            throw new UnexpectedResponseException("Graph photo has no source");
        }
        // The file is written only after the item has been parsed and checked.
        httpClient.execute(item.source, new FileResult(new File(targetFile)));
        return item;
    }
}
