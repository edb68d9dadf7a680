/*
 * Likes or unlikes one media item through the v1 REST API. A like sends a POST to the item's likes
 * endpoint with the token in a multipart body. An unlike sends a DELETE to the same endpoint with
 * the token in the query string. call builds the request, executes it on the invoking thread,
 * passes the response to InstagramResponseHandler, and returns null.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.instagram.InstagramResponseHandler;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class LikeInstagramPhotoCallable implements Callable<Void>
{
    private final HttpClient httpClient;
    private final String mediaId;
    private final String accessToken;
    private final boolean like;

    public LikeInstagramPhotoCallable(HttpClient httpClient,
                                      String mediaId, String accessToken, boolean like)
    {
        this.httpClient = httpClient;
        this.mediaId = mediaId;
        this.accessToken = accessToken;
        this.like = like;
    }

    @Override
    public Void call() throws Exception
    {
        httpClient.execute(createRequest(), new InstagramResponseHandler(null));
        return null;
    }

    private HttpUriRequest createRequest() throws UnsupportedEncodingException
    {
        HttpUriRequest request;
        if (like)
        {
            String url = "https://api.instagram.com/v1/media/" + mediaId + "/likes";
            HttpPost post = new HttpPost(url);
            request = post;
            MultipartEntity entity = new MultipartEntity();
            // The StringBody constructor declares UnsupportedEncodingException, which is why
            // createRequest declares it.
            entity.addPart("access_token", new StringBody(accessToken));
            post.setEntity(entity);
        }
        else
        {
            // The token is appended to the query as is, without URL encoding.
            String url = "https://api.instagram.com/v1/media/" + mediaId + "/likes?access_token=" + accessToken;
            request = new HttpDelete(url);
        }
        return request;
    }
}
