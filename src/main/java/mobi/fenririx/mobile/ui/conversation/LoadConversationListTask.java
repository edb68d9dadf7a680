/*
 * Downloads one page of the conversation list and turns its JSON into BCConversation objects plus
 * the URL of the following page. doTask streams the top-level object, reading conversations from a
 * "data" field that may hold one object or an array of objects. A nonzero "error_code" is logged,
 * and every other field is skipped together with its children. The next page URL comes from the
 * last parsed conversation, so an empty page ends paging.
 */
package mobi.fenririx.mobile.ui.conversation;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadConversationListTask extends CallbackAsyncTask<LoadConversationListTask.Result> {

	private final HttpClient httpClient;
	private final String loadUrl;

	LoadConversationListTask(Context context, String loadUrl) {
		this.httpClient = AppImpl.from(context).httpClient();
		this.loadUrl = loadUrl;
	}

	/**
	 * Inner class, so each Result belongs to the task that built it; nextPageUrl is null when the
	 * page held no conversations.
	 */
	public class Result {
		public List<BCConversation> conversationsList;
		public String nextPageUrl;
	}

	@Override
	protected Result doTask() throws Exception {
		Result result = new Result();
		// Execute request
		String response = httpClient.execute(loadUrl, new StringResult());
		// Parse result
		JsonParser parser = new JsonFactory().createJsonParser(response);

		List<BCConversation> conversationsList = new ArrayList<BCConversation>();

		// Steps onto the opening START_OBJECT; each nextValue in the loop then lands on a field's
		// value with its name readable, and a null current token ends the loop at end of input.
		parser.nextToken();
		while (parser.nextValue() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
			String valueName = parser.getCurrentName();
			if (valueName != null && valueName.equals("data")) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					BCConversation conversation = new BCConversation(parser);
					conversationsList.add(conversation);
				}
				else if (parser.getCurrentToken() == JsonToken.START_ARRAY)
				{
					// Array elements that are not objects are stepped over without being added.
					while (parser.nextValue() != JsonToken.END_ARRAY && parser.getCurrentToken() != null) {
						if(parser.getCurrentToken() == JsonToken.START_OBJECT){
							BCConversation conversation = new BCConversation(parser);
							conversationsList.add(conversation);
						}
					}
				}
			} else if (valueName != null && valueName.equals("error_code")) {
				// The error is only logged; parsing goes on and whatever data was read is still
				// returned.
				final int errorCode = parser.getIntValue();
				if (errorCode != 0) {
					Log.d("conversations list error: " + errorCode);
				}
			} else {
				parser.skipChildren();
			}
		}
		parser.close();

		result.conversationsList = conversationsList;

		// Build the next page URL from the last loaded conversation
		final int itemsCount = conversationsList.size();
		if (itemsCount > 0) {
			BCConversation lastConversation = conversationsList.get(itemsCount - 1);
			String url = "https://api.example/api/v4/conversations";
			// Asks for conversations older than the last one, e.g. uid 42 updated at a given time
			// gives "?conversation_id=42&timestamp=...&type=older_than".
			result.nextPageUrl = url + "?conversation_id=" + lastConversation.uid + "&timestamp=" + URLEncoder.encode(lastConversation.updatedOn) + "&type=older_than";
		} else {
			result.nextPageUrl = null;
		}

		return result;
	}
}
