/*
 * Loads one page of albums from a Graph API URL in the background and returns them with the next
 * page's URL. The whole reply is read into a string and walked with a streaming parser. Each
 * element of "data" is passed to FacebookAlbum's parser constructor, "next" is taken from the
 * "paging" object, an "error" member fails the task, and any other member is skipped.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches one page of the user's Graph albums: the albums of "data" and the URL in "paging.next",
 * which is null on the last page.
 */
class LoadAlbumsTask extends CallbackAsyncTask<LoadAlbumsTask.Result> {

	private final HttpClient httpClient;
	private final String url;

	LoadAlbumsTask(HttpClient httpClient, String url) {
		this.httpClient = httpClient;
		this.url = url;
	}

	/**
	 * albums is never null after doTask; nextPageUrl stays null when the reply has no paging.next.
	 */
	public static class Result {
		public List<FacebookAlbum> albums;
		public String nextPageUrl;
	}

	@Override
	protected Result doTask() throws Exception {
		Result result = new Result();
		result.albums = new ArrayList<FacebookAlbum>();

		String response = httpClient.execute(url, new StringResult());
		JsonParser parser = new JsonFactory().createJsonParser(response);
		try {
			// Steps onto the opening brace of the reply object.
			parser.nextToken();
			while (parser.nextValue() != JsonToken.END_OBJECT) {
				String valueName = parser.getCurrentName();
				if ("data".equals(valueName) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each pass positions the parser at the start of one array element before the
					// album is built from it.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						result.albums.add(new FacebookAlbum(parser));
					}
				} else if ("paging".equals(valueName) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
					// Reads only the next URL; other paging members are skipped.
					while (parser.nextValue() != JsonToken.END_OBJECT) {
						if ("next".equals(parser.getCurrentName())) {
							result.nextPageUrl = parser.getText();
						} else {
							parser.skipChildren();
						}
					}
				} else if ("error".equals(valueName)) {
					// Graph answers a failed call with an error object in place of data.
					throw new UnexpectedResponseException("Graph error");
				} else {
					// Also skips a data or paging member of an unexpected shape, since the checks
					// above test the token type as well.
					parser.skipChildren();
				}
			}
		} finally {
			// Closed both on success and when parsing or an error member throws.
			parser.close();
		}
		return result;
	}
}
