package mobi.fenririx.mobile.ui.social.facebook.gridview;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;

/**
 * Pages an album's photos one request at a time; only the latest request's result is used, and
 * paging stops once the URL for the next page is null.
 */
class AlbumLoader {
	private final HttpClient httpClient;
	private final String firstPageUrl;
	private OnPhotosLoadedListener onPhotosLoadedListener;
	
	private String nextPageUrl;
	private CallbackAsyncTask<LoadAlbumPicturesTask.Result> loadPicturesTask;

	public AlbumLoader(HttpClient httpClient, String albumId, String accessToken) {
		this.httpClient = httpClient;
		firstPageUrl = nextPageUrl = "https://graph.facebook.com/"+albumId+"/photos?access_token="+accessToken;
	}
	
	public boolean isLoading() {
		return loadPicturesTask != null;
	}

	public void requestNextPage() {
		// Calls made while a request is running, or after the last page, are ignored.
		if (loadPicturesTask == null && nextPageUrl != null) {
			loadPicturesTask = new LoadAlbumPicturesTask(httpClient, nextPageUrl);
			loadPicturesTask.execute(loadPicturesCallback);
		}
	}

	/**
	 * Restarts from the first page; a request that is still running is abandoned and its result is
	 * ignored.
	 */
	public void reRequest() {
		nextPageUrl = firstPageUrl;
		if (loadPicturesTask != null) {
			loadPicturesTask.abandon();
			loadPicturesTask = null;
		}
		requestNextPage();
	}
	
	public void setOnPhotosLoadedListener(OnPhotosLoadedListener listener) {
		this.onPhotosLoadedListener  = listener;
	}
	
	private void notifyListener(List<FacebookPhoto> photos, Throwable throwable) {
		if (onPhotosLoadedListener != null) {
			onPhotosLoadedListener.onPageLoaded(photos, throwable);
		}
	}
	
	public interface OnPhotosLoadedListener {
		void onPageLoaded(List<FacebookPhoto> photos, Throwable throwable);
	}
	
	private final CallbackAsyncTask.Callback<LoadAlbumPicturesTask.Result> loadPicturesCallback = new CallbackAsyncTask.Callback<LoadAlbumPicturesTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadAlbumPicturesTask.Result> task, LoadAlbumPicturesTask.Result result, Throwable throwable) {
			// Cleared before notifying, so the listener sees isLoading() false and can request the
			// next page at once.
			loadPicturesTask = null;
			if (throwable == null) {
				// An empty page ends paging
				nextPageUrl = result.photos.size() > 0 ? result.nextPageUrl : null;
				notifyListener(result.photos, throwable);
			} else {
				Log.e(throwable);
				// An error stops paging until reRequest() is called.
				nextPageUrl = null;
				notifyListener(null, throwable);
			}
		}
	};
}
