/*
 * Shows one album's photos in a pull-to-refresh grid, with the album passed in as a serializable
 * intent extra. An AlbumLoader fetches pages, and its one listener appends each finished page to a
 * GridViewAdapter, sets the empty or error text and updates the progress indicator. Pulling
 * restarts from the first page, and scrolling to the bottom asks for the next one. Tapping a photo
 * opens it full screen.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.social.common.PhotosActivity;

public class FacebookPhotosActivity extends PhotosActivity {
	private GridViewAdapter gridViewAdapter;
	public static final String EXTRA_ALBUM = "album";
	private AlbumLoader albumLoader;
	
	protected HttpClient getHttpClient() {
		return AppImpl.from(this).httpClient();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final FacebookAlbum album = (FacebookAlbum) getIntent().getSerializableExtra(EXTRA_ALBUM);
		// Without an album the activity closes before the loader is built, which is why
		// onScrolledToBottom checks the loader for null.
		if (album == null) {
			AssertDebug.fail();
			finish();
			return;
		}
		
		gridViewAdapter = new GridViewAdapter(this, getHttpClient());
		setGridAdapter(gridViewAdapter);
		
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				albumLoader.reRequest();
			}
		});
		
		// The token is read once here, so every page and every refresh reuses the URL built from
		// it.
		albumLoader = new AlbumLoader(getHttpClient(), album.id, AccessToken.getCurrentAccessToken().getToken());
		albumLoader.setOnPhotosLoadedListener(onPhotosLoadedListener);
		// The request starts before updateProgress, so the indicator is visible while the first
		// page loads.
		albumLoader.requestNextPage();

		setTitle(album.name);
		updateProgress();
	}
	
	private final AlbumLoader.OnPhotosLoadedListener onPhotosLoadedListener = new AlbumLoader.OnPhotosLoadedListener() {
		@Override
		public void onPageLoaded(List<FacebookPhoto> photos, Throwable throwable) {
			// Items are cleared only when the new page arrives, so old photos stay visible while
			// refreshing, and a failed refresh keeps them.
			if (refreshLayout.isRefreshing() && throwable == null) {
				gridViewAdapter.clear();
			}
			refreshLayout.onRefreshComplete();
			
			if (throwable == null) {
				gridViewAdapter.addData(photos);
				// The count is taken after adding, so the no-photos text appears only when the
				// grid is empty, such as an album with no photos or a refresh that returned none.
				if (gridViewAdapter.getCount() == 0) {
					getListEmptyText().setVisibility(View.VISIBLE);
					getListEmptyText().setText(R.string.socialPictures_noPhotosFound);
				} else {
					getListEmptyText().setVisibility(View.GONE);
				}
			} else {
				// A failure shows text only over an empty grid; photos already listed stay, and
				// the error itself only reaches the loader's log.
				if (gridViewAdapter.getCount() == 0) {
					getListEmptyText().setVisibility(View.VISIBLE);
					getListEmptyText().setText(R.string.socialPictures_couldntLoadPhotos);
				}
			}
			updateProgress();
		}
	};

	@Override
	protected void onPictureClick(AdapterView<?> parent, View view, int position, long id) {
		FacebookPhoto photo = (FacebookPhoto) parent.getAdapter().getItem(position);
		
		Intent intent = new Intent(this, PictureFullScreenGenericActivity.class);
		intent.putExtra("image_url", photo.source);
		intent.putExtra("origin", CardData.OriginFacebook);
		intent.putExtra("source_type", CardData.SOURCE_SERVICE_FACEBOOK);
		intent.putExtra("source_service_share_id", photo.id);
		Activities.startActivity(this, intent);
	}

	@Override
	protected void onScrolledToBottom() {
		if (albumLoader != null) {
			albumLoader.requestNextPage();
		}
	}
	
    /**
     * Called after a request starts and after its page arrives, since the loader signals only
     * completion.
     */
    private void updateProgress() {
    	getProgress().setVisibility(albumLoader.isLoading() ? View.VISIBLE : View.GONE);
    }
}
