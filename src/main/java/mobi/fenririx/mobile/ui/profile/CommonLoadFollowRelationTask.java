/*
 * Posts one relationship change for one user to the service and returns the error code found in
 * the JSON reply. The enum value picks the action word sent as a form field. The request goes out
 * through the app's shared HTTP client. The whole reply is read into a string, and a streaming
 * parser then scans only its top-level fields for error_code.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.AppImpl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CommonLoadFollowRelationTask extends CallbackAsyncTask<Integer> {

    private final String bcUserId;
    private final RelationAction relation;
    private Context context;

    public CommonLoadFollowRelationTask(Context context, String bcUserId, RelationAction relation) {
        this.bcUserId = bcUserId;
        this.relation = relation;
        this.context = context;
    }

    @Override
    protected Integer doTask() throws Exception {
    	// Stays 0 when the reply has no top-level error_code field, so a missing field reads the
    	// same as a zero code.
    	int error_code = 0;
        String url = "https://service.example/api/v4/users/" + bcUserId + "/relationship";
        
        String action;
        // A null relation throws NullPointerException here, before any request is made.
        switch (relation) {
        case RELATION_FOLLOW:
        	action = "follow";
        	break;
        case RELATION_UNFOLLOW:
        	action = "unfollow";
        	break;
        case RELATION_BLOCK:
        	action = "block";
        	break;
        case RELATION_UNBLOCK:
        	action = "unblock";
        	break;
        default:
        	action = "unknown";
        	Log.d("Unknodw action in relationship update task");
        	break;
        }
        
        HttpClient client = AppImpl.from(context).httpClient().client();
        HttpPost httppost = new HttpPost(url);        
        
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // The action is sent as one URL-encoded form field; for example, RELATION_BLOCK becomes
        // the body action=block.
        postParameters.add(new BasicNameValuePair("action", action));
        
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
        httppost.setEntity(formEntity);
        
        // The HTTP status is not read; only the JSON in the body decides the returned code.
        HttpResponse response = client.execute(httppost);
        HttpEntity entity = response.getEntity(); 
        
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(entity.getContent(), "UTF-8"));
	            
        // The whole body is read, so the JSON reply may span several lines.
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line).append('\n');
        }
        String result = body.toString();
        
    	JsonParser parser = new JsonFactory().createJsonParser(result);
    	// Consumes the first token, normally the opening brace, so that nextValue then steps
    	// through the top-level fields in order.
    	parser.nextToken();
    	
        // Stops at the closing END_OBJECT of the top-level object or at the end of input; nested
        // objects and arrays are skipped whole.
        JsonToken token;
        while((token = parser.nextValue()) != null && token != JsonToken.END_OBJECT) {
	        String valueName = parser.getCurrentName();
	        if("error_code".equals(valueName)) {
	        	// Any top-level field named error_code overwrites the value, so the last one read
	        	// wins.
	        	error_code = parser.getIntValue();
	        }
	        // For a scalar value this does nothing; for an object or array it jumps to the
	        // matching close token, so error_code fields nested deeper are never read.
	        parser.skipChildren();
        }
        
        Utils.closeSilently(reader);
        Utils.closeSilently(entity);
        // Example: a reply of {"status":"ok","error_code":3} returns 3, because status is skipped,
        // error_code sets 3, and END_OBJECT ends the loop; a reply of {} returns 0.
        return error_code;
    }

    
    /**
     * Each value maps to one action word in doTask's switch.
     */
    public enum RelationAction {
        RELATION_FOLLOW,
        RELATION_UNFOLLOW,
        RELATION_BLOCK,
        RELATION_UNBLOCK,
    }
}
