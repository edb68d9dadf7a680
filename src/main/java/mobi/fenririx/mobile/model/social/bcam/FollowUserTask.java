/*
 * Sends one relationship change for a user (follow, unfollow, block or unblock) to the server as a
 * task and returns the error_code found in the JSON reply. doTask first makes sure a login exists,
 * then posts a form with a single action field to the user's relationship endpoint. It reads the
 * whole reply body into a string and scans only its top-level fields for error_code.
 */
package mobi.fenririx.mobile.model.social.bcam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.auth.Auth;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Integer result is the server's error_code, or 0 when the reply has no such field.
 */
public class FollowUserTask extends CallbackAsyncTask<Integer> {

	/**
	 * Each constant maps to one action string in the switch in doTask, and that string is the form
	 * value sent.
	 */
	public static enum RelationAction {
		RELATION_FOLLOW,
		RELATION_UNFOLLOW,
		RELATION_BLOCK,
		RELATION_UNBLOCK
	}
	
	/**
	 * Inserted into the URL path as given, between users/ and /relationship.
	 */
	private final String bcUserId;
	private final RelationAction relation;
	private final Auth auth;
	private final HttpClient httpClient;

    
    public FollowUserTask(String bcUserId, RelationAction relation, Auth auth, HttpClient httpClient) {
    	this.bcUserId = bcUserId;
    	this.relation = relation;
        this.auth = auth;
        this.httpClient = httpClient;
    }

    @Override
    protected Integer doTask() throws Exception {
    	// make sure app is logged in
        if (!auth.isLoggedIn()) {
            // Runs before the request is built, so the post goes out after a login of some kind
            // even when no user has signed in.
            auth.doPhantomLogIn();   
        }
        
        // request parameters
        int error_code = 0;
        String url = "https://fenririx.mobi/api/v4/users/" + bcUserId + "/relationship";
        String action;
        switch(relation) {
        	case RELATION_FOLLOW: action = "follow"; break;
        	case RELATION_UNFOLLOW: action = "unfollow"; break;
        	case RELATION_BLOCK: action = "block"; break;
        	case RELATION_UNBLOCK: action = "unblock"; break;
        	// Reached only by a constant with no case above; the request is then still sent, with
        	// action set to unknown.
        	default:
        		action = "unknown";
        		Log.d("Unknown action in update relationship task");
        }
        
        // specify and execute request
        org.apache.http.client.HttpClient httpclient = httpClient.client();
        HttpPost httppost = new HttpPost(url);
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // Encoded as a urlencoded form body with one pair, for example action=block for
        // RELATION_BLOCK.
        postParameters.add(new BasicNameValuePair("action", action));
        UrlEncodedFormEntity formEntity =  new UrlEncodedFormEntity(postParameters);
        httppost.setEntity(formEntity);
        // The status code is not inspected; the outcome is judged only from the error_code in the
        // body.
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        
        // parse response
        BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));          
        // The whole body is read, so the JSON reply may span several lines.
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line).append('\n');
        }
        String result = body.toString();
        
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createJsonParser(result);
        
        // Steps onto START_OBJECT so nextValue below walks the top-level fields, up to the closing
        // END_OBJECT or the end of input.
        jp.nextToken();
        JsonToken token;
        // For a body {"error_code":12,"data":{"x":1}} the loop reads 12, skips the whole data
        // object, and stops at the outer closing brace; a null token ends it if input runs out
        // first.
        while ((token = jp.nextValue()) != null && token != JsonToken.END_OBJECT) {
            String valueName = jp.getCurrentName();
            // Only error_code is read; other fields are passed over, and nested values are
            // skipped as whole subtrees.
            if ("error_code".equals(valueName)) {
                // getIntValue throws if the value is not a number, and that exception fails the
                // task.
                error_code = jp.getIntValue();
            } else {
                jp.skipChildren();
            }
        }
        // clean up
        Utils.closeSilently(reader);
        Utils.closeSilently(entity);
        // 0 when the server sent no error_code field as well as when it sent 0.
        return error_code;
    }
}
