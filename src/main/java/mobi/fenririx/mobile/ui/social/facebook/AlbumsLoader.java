/*
 * Loads the signed-in user's album list from the Graph API one page at a time, with at most one
 * request running at once. update starts over from the first page for a given access token, and
 * requestNextPage continues from the stored next-page URL. The shared callback clears the running
 * task, stores the following page URL and hands each page or failure to a single listener. Once a
 * page comes back empty, nextPageUrl becomes null and requestNextPage does nothing until update
 * runs again.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import com.facebook.AccessToken;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;

public class AlbumsLoader {
	private final HttpClient httpClient;
	/**
	 * Null means no further page is known, so requestNextPage returns without a request.
	 */
	private String nextPageUrl;
	/**
	 * Non-null while a page request is running; requestNextPage uses it as the guard against
	 * overlapping requests.
	 */
	private LoadAlbumsTask loadAlbumsTask;
	private OnAlbumsLoadedListener onAlbumsLoadedListener;
	
	public AlbumsLoader(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	public void update(AccessToken accessToken) {
		// With no token the current URL and any running task are left as they are.
		if (accessToken == null) {
			return;
		}
		nextPageUrl = "https://graph.facebook.com/me/albums?access_token="
				+ accessToken.getToken();
		
		// The running request is abandoned and dropped so that the guard in requestNextPage lets
		// the fresh first-page request start.
		if (loadAlbumsTask != null) {
			loadAlbumsTask.abandon();
			loadAlbumsTask = null;
		}
		requestNextPage();
	}
	
	public void requestNextPage() {
		if (loadAlbumsTask != null || nextPageUrl == null) {
			return;
		}
		loadAlbumsTask = new LoadAlbumsTask(httpClient, nextPageUrl);
		loadAlbumsTask.execute(loadAlbumsTaskController);
	}

	private final CallbackAsyncTask.Callback<LoadAlbumsTask.Result> loadAlbumsTaskController
			= new CallbackAsyncTask.Callback<LoadAlbumsTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadAlbumsTask.Result> task,
				LoadAlbumsTask.Result result, Throwable exception) {
			// Cleared before notifying, so a listener may call requestNextPage from inside
			// onPageLoaded.
			loadAlbumsTask = null;
			
			if (exception == null) {
				// An empty page ends paging even if the response carried a next URL. On failure
				// nextPageUrl is left unchanged, so the next requestNextPage retries the same
				// page.
				nextPageUrl = result.albums.size() > 0 ? result.nextPageUrl : null;
				notifyListener(result.albums, exception);
			} else {
				Log.e(exception);
				notifyListener(null, exception);
			}
		}
	};
	
	public void setOnAlbumsLoadedListener(OnAlbumsLoadedListener listener) {
		this.onAlbumsLoadedListener = listener;
	}
	
	private void notifyListener(List<FacebookAlbum> albums, Throwable exception) {
		if (onAlbumsLoadedListener != null) {
			onAlbumsLoadedListener.onPageLoaded(albums, exception);
		}
	}

	public interface OnAlbumsLoadedListener {
		void onPageLoaded(List<FacebookAlbum> albums, Throwable exception);
	}
}
