/*
 * Loads one page of an album's photos from a Graph API URL in the background and returns them with
 * the next page's URL. The reply is fetched as a string and streamed through a JSON parser.
 * Elements of "data" become FacebookPhoto objects read from the parser, and "paging.next" gives
 * the next URL. An "error" member throws UnexpectedResponseException, and other members are
 * skipped.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches one page of an album's Graph photos: the photos of "data" and the URL in "paging.next",
 * which is null on the last page.
 */
class LoadAlbumPicturesTask extends CallbackAsyncTask<LoadAlbumPicturesTask.Result> {

	private final HttpClient httpClient;
	private final String url;

	LoadAlbumPicturesTask(HttpClient httpClient, String url) {
		this.httpClient = httpClient;
		this.url = url;
	}

	/**
	 * photos starts as an empty list, so an empty page returns it empty rather than null;
	 * nextPageUrl is null when no next link is given.
	 */
	public static class Result {
		public List<FacebookPhoto> photos;
		public String nextPageUrl;
	}

	@Override
	protected Result doTask() throws Exception {
		Result result = new Result();
		result.photos = new ArrayList<FacebookPhoto>();

		String response = httpClient.execute(url, new StringResult());
		JsonParser parser = new JsonFactory().createJsonParser(response);
		try {
			// Positions the parser on the root object's start before its members are read.
			parser.nextToken();
			while (parser.nextValue() != JsonToken.END_OBJECT) {
				String valueName = parser.getCurrentName();
				if ("data".equals(valueName) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// Loops until the array closes; an empty "data" array adds no photos.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						result.photos.add(new FacebookPhoto(parser));
					}
				} else if ("paging".equals(valueName) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (parser.nextValue() != JsonToken.END_OBJECT) {
						if ("next".equals(parser.getCurrentName())) {
							// getText on the value token gives the URL as a string.
							result.nextPageUrl = parser.getText();
						} else {
							parser.skipChildren();
						}
					}
				} else if ("error".equals(valueName)) {
					// Graph answers a failed call with an error object in place of data.
					throw new UnexpectedResponseException("Graph error");
				} else {
					// Unknown members, and data or paging with the wrong token type, are skipped
					// whole.
					parser.skipChildren();
				}
			}
		} finally {
			// Runs on normal return and when an exception is thrown.
			parser.close();
		}
		return result;
	}
}
