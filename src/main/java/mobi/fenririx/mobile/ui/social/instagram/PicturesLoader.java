package mobi.fenririx.mobile.ui.social.instagram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.model.social.instagram.InstagramResponseHandler;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Pages the user's recent Instagram media one request at a time; at most one request is in
 * flight, and paging stops once the URL for the next page is null. Nothing loads without a token.
 */
class PicturesLoader {
	private final HttpClient httpClient;
	private OnPhotosLoadedListener onPhotosLoadedListener;

	private String accessToken;
	private String firstPageUrl;
	private String nextPageUrl;
	private LoadPicturesTask loadPicturesTask;

	public PicturesLoader(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * A different token restarts paging from the first page; the same token changes nothing.
	 */
	public void setAccessToken(String accessToken) {
		// Null-safe comparison, so null replacing null is no change.
		if (accessToken == null ? this.accessToken == null : accessToken.equals(this.accessToken)) {
			return;
		}
		this.accessToken = accessToken;
		// The request for the old token is dropped and cleared, so requestNextPage can start anew.
		if (loadPicturesTask != null) {
			loadPicturesTask.abandon();
			loadPicturesTask = null;
		}
		// Paging is reset, but nothing loads until requestNextPage or reload. A null token leaves
		// both URLs null.
		firstPageUrl = nextPageUrl = accessToken != null
				? "https://api.instagram.com/v1/users/self/media/recent/?access_token=" + accessToken
				: null;
	}

	public boolean isLoading() {
		return loadPicturesTask != null;
	}

	public void requestNextPage() {
		// Calls made without a token, while a request is running, or after the last page are
		// ignored.
		if (loadPicturesTask == null && nextPageUrl != null) {
			loadPicturesTask = new LoadPicturesTask(httpClient, nextPageUrl);
			loadPicturesTask.execute(loadPicturesCallback);
		}
	}

	/**
	 * Restarts from the first page; a request still running is dropped.
	 */
	public void reload() {
		if (loadPicturesTask != null) {
			loadPicturesTask.abandon();
			loadPicturesTask = null;
		}
		// Without a token firstPageUrl is null, so reload starts nothing.
		nextPageUrl = firstPageUrl;
		requestNextPage();
	}

	public void setOnPhotosLoadedListener(OnPhotosLoadedListener listener) {
		this.onPhotosLoadedListener = listener;
	}

	private void notifyListener(List<InstagramPicture> photos, Throwable throwable) {
		if (onPhotosLoadedListener != null) {
			onPhotosLoadedListener.onPageLoaded(photos, throwable);
		}
	}

	public interface OnPhotosLoadedListener {
		void onPageLoaded(List<InstagramPicture> photos, Throwable exception);
	}

	/**
	 * One field serves every task, so each finish clears whichever task is current.
	 */
	private final CallbackAsyncTask.Callback<LoadPicturesTask.Result> loadPicturesCallback = new CallbackAsyncTask.Callback<LoadPicturesTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadPicturesTask.Result> task, LoadPicturesTask.Result result, Throwable throwable) {
			// Cleared before notifying, so the listener sees isLoading() false and can request the
			// next page at once.
			loadPicturesTask = null;
			if (throwable == null) {
				// An empty page ends paging
				nextPageUrl = result.pictures.size() > 0 ? result.nextPageUrl : null;
				// The pictures list is never null here, but it may be empty.
				notifyListener(result.pictures, throwable);
			} else {
				Log.e(throwable);
				// An error stops paging until reload() is called.
				nextPageUrl = null;
				// On failure the listener gets null pictures along with the error.
				notifyListener(null, throwable);
			}
		}
	};

	private static class LoadPicturesTask extends CallbackAsyncTask<LoadPicturesTask.Result> {
		private final HttpClient httpClient;
		private final String url;

		static class Result {
			List<InstagramPicture> pictures;
			String nextPageUrl;
		}

		LoadPicturesTask(HttpClient httpClient, String url) {
			this.httpClient = httpClient;
			this.url = url;
		}

		@Override
		protected Result doTask() throws Exception {
			final Result result = new Result();
			result.pictures = new ArrayList<InstagramPicture>();
			InstagramResponseHandler.DataParser dataParser = new InstagramResponseHandler.DataParser() {
				@Override
				public void parse(JsonParser parser) throws IOException {
					// Only an array is read. Anything else is skipped, which leaves the page empty
					// and ends paging.
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							result.pictures.add(new InstagramPicture(parser));
						}
					} else {
						parser.skipChildren();
					}
				}
			};
			// Whatever the handler returns becomes the URL of the next page.
			result.nextPageUrl = httpClient.execute(url, new InstagramResponseHandler(dataParser));
			return result;
		}
	}
}
