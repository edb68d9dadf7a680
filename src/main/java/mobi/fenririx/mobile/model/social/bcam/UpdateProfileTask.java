/*
 * Sends a profile edit (a new display name, a new avatar image or both) as a multipart POST to the
 * user's resource. It returns null once the server accepts the edit. The avatar is prepared inside
 * doTask by Profile.createAvatarFileForUpload, which decodes and re-encodes the picked image. The
 * reply is checked by ApiResponseHandler, and any exception from execute propagates out of doTask
 * and fails the task.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.Charset;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateProfileTask extends CallbackAsyncTask<BCUser> {
    
    private final String bcUserId;
    private final HttpClient httpClient;
    private final String userName;
    private final Uri avatarUri;    
    private final Context context;  

    /**
     * 
     * @param userName  if null then user name won't be changed
     * @param avatarUri  if null then avatar won't be changed
     */
    public UpdateProfileTask(String bcUserId, HttpClient httpClient, String userName, Uri avatarUri, Context context) {
        this.bcUserId = bcUserId;
        this.httpClient = httpClient;
        this.userName = userName;
        this.avatarUri = avatarUri;
        // Keeps the application context, so a running task holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Form for numeric ids; 42 gives the URL path users/42.
     */
    public UpdateProfileTask(long bcUserId, HttpClient httpClient, String userName, Uri avatarUri, Context context) {
        this.bcUserId = Long.toString(bcUserId);
        this.httpClient = httpClient;
        this.userName = userName;
        this.avatarUri = avatarUri;
        this.context = context.getApplicationContext();
    }
    
    @Override
    protected BCUser doTask() throws Exception {
        String url = "https://fenririx.mobi/api/v4/users/" + bcUserId;
        HttpPost request = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        if (userName != null) {
            entity.addPart("name", new StringBody(userName, Charset.forName("UTF-8")));            
        }
        // Called even when avatarUri is null; it then returns null and no avatar part is added,
        // the same as when the image cannot be read.
        File avatarFile = Profile.createAvatarFileForUpload(context, avatarUri);
        if (avatarFile != null) {
            entity.addPart("avatar", new FileBody(avatarFile));
        }
        // With both values null the entity has no parts, and an empty multipart POST is still
        // sent.
        request.setEntity(entity);
        ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();
        httpClient.execute(request, responseHandler);
        // Always null; Profile reloads the profile instead of using this value.
        return null;
    }
    
}
