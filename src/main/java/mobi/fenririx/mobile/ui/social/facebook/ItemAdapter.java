/*
 * Represents one album row. It holds the FacebookAlbum, builds a cover-picture request from the
 * album's cover photo id and the access token, and binds the title, photo count, cover bitmap and
 * progress into a row view. Cover bitmaps come from the shared PictureLoader: onViewUpdate asks it
 * for a cached picture and requests a load when one is missing. When this album's cover arrives,
 * the loader's callback calls updateViews. Clicks pass the album to the ListAdapter's item
 * listener.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

class ItemAdapter extends ListItemAdapter {
	private final PictureLoader pictureLoader;
	private final ListAdapter.OnItemClickListener onItemClickListener;
	private final FacebookAlbum album;
    private final LoadPictureFromUrlCallable loadPictureCallable;

	public ItemAdapter(Context context, PictureLoader pictureLoader, FacebookAlbum album,
			ListAdapter.OnItemClickListener onItemClickListener, String accessToken, int width, int height) {
		this.album = album;
    	this.pictureLoader = pictureLoader;
    	this.onItemClickListener = onItemClickListener;
    	// Every item registers on the same shared loader, so each finished picture notifies all
    	// items; the id check in the listener picks out this album's cover.
    	this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    	HttpClient httpClient = AppImpl.from(context).httpClient();
    	// Built once per item, so the token is fixed at construction. A new token needs new
    	// ItemAdapters, which ListAdapter.setAccessToken forces by dropping all rows.
    	final String pictureUrl = "https://graph.facebook.com/" + album.coverPhotoId + "/picture?access_token="
				+ accessToken;
    	this.loadPictureCallable = new LoadPictureFromUrlCallable(pictureUrl, httpClient);
		this.loadPictureCallable.setScaleParameters(1, width, height, true);
    }
	
	public FacebookAlbum getAlbum() {
		return album;
	}
	
	public String getTitle() {
		return album.name;
	}
	
	public String getCount() {
		return Integer.toString(album.count);
	}

	@Override
	protected void onViewUpdate(View view) {
		// The holder is cached as a view tag, so a recycled row view reuses its child lookups.
		ViewHolder viewHolder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
    	if (viewHolder == null) {
    		viewHolder = new ViewHolder(view);
    		ViewTags.setTag(view, R.id.viewHolder, viewHolder);
    	}
    	
    	viewHolder.title.setText(getTitle());

		final Bitmap picture = pictureLoader.getPicture(album.coverPhotoId);

		// A load is requested only when the album has a cover id and no cached bitmap. Albums
		// without a cover never trigger a request.
		if (album.coverPhotoId != null && picture == null) {
			pictureLoader.requestPhoto(album.coverPhotoId, loadPictureCallable);
		}

		// A null bitmap clears the image a recycled view still showed for another album.
		viewHolder.coverPhoto.setImageBitmap(picture);
		
		// Progress shows only while a cover id exists and its bitmap has not arrived yet.
		viewHolder.progress.setVisibility(album.coverPhotoId != null &&
				(album.coverPhotoId == null || picture == null) ? View.VISIBLE : View.GONE);

		view.setOnClickListener(onClickListener);
		
		// The plural resource picks its form by count, and the same count fills the format
		// argument.
		viewHolder.count.setText(countString(viewHolder.count.getContext(), album.count));
	}

	private String countString(Context context, int cnt) {
		return context.getResources().getQuantityString(R.plurals.photo_count, cnt, cnt);
	}
	
	private static class ViewHolder {
		public final ImageView coverPhoto;
		public final TextView title;
		public final View progress;
		public final TextView count;
		
		public ViewHolder(View root) {
			coverPhoto = (ImageView)root.findViewById(R.id.coverPhoto);
			title = (TextView)root.findViewById(R.id.title);
			progress = root.findViewById(R.id.progress);
			count = (TextView)root.findViewById(R.id.count);
		}
	}
	
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener
			= new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String id, Bitmap picture) {
			// Compares the loaded id with this album's cover id. A null cover id never matches, so
			// albums without a cover are never refreshed here.
			if (id.equals(album.coverPhotoId)) {
				updateViews();
			}
		}
	};
	
	private final View.OnClickListener onClickListener
			= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onItemClickListener.onItemClick(album);
		}
	};
}
