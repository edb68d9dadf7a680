/*
 * Binds one FeedDropdownMenuItem to a dropdown row, setting its text and, when it has an image
 * URL, an icon taken from a PictureLoader. Each view update that finds no cached bitmap asks the
 * loader to fetch it with a callable built once for this item. The loader reports every finished
 * picture to the listener registered at construction. The adapter refreshes its views only when
 * the reported URL is its own.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

class FeedDropdownItemAdapter extends ListItemAdapter {

	private final FeedDropdownMenuItem menuItem;
	private final PictureLoader pictureLoader;
	/**
	 * Handed to the loader on each cache miss; null when the item has no image URL, and then never
	 * used because onViewUpdate skips the icon entirely.
	 */
	private final Callable<Bitmap> loadPhotoCallable;

	public FeedDropdownItemAdapter(FeedDropdownMenuItem menuItem, PictureLoader pictureLoader, Context context, 
			HttpClient httpClient) {
		this.menuItem = menuItem;
		this.pictureLoader = pictureLoader;
		// Registered before any request is made, so a picture that finishes loading later still
		// reaches this item.
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		if (menuItem.imageUrl != null) {
			loadPhotoCallable = new LoadPictureFromUrlCallable(menuItem.imageUrl, httpClient);
		} else {
			loadPhotoCallable = null;
		}
	}

	public FeedDropdownMenuItem getItem() {
		return menuItem;
	}

	@Override
	protected void onViewAttached(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.menu_item_icon);
		// Visibility is set only on attach because whether the item has an image URL does not
		// change for the life of this adapter.
		if (menuItem.imageUrl != null) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onViewUpdate(View attachedView) {
		TextView nameView = (TextView) attachedView.findViewById(R.id.menu_item_text);
		nameView.setText(menuItem.text);
		if (menuItem.imageUrl != null) {
			ImageView imageView = (ImageView) attachedView.findViewById(R.id.menu_item_icon);
			Bitmap bitmap = pictureLoader.getPicture(menuItem.imageUrl);
			// On a cache miss the photo is requested and the icon is set to null for now, clearing
			// any earlier bitmap; onPictureLoadedListener calls updateViews once it arrives, and
			// this path runs again with a cache hit.
			if (bitmap == null) {
				pictureLoader.requestPhoto(menuItem.imageUrl, loadPhotoCallable);
			}
			imageView.setImageBitmap(bitmap);
		}
	}
	
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String url, Bitmap bitmap) {
			// equals is called on the loaded URL, so an item with a null imageUrl simply never
			// matches.
			if (url.equals(menuItem.imageUrl)) {
				updateViews();
			}
		}
	};
}
