/*
 * Binds one grid cell view to a shared PictureLoader. setImage shows a cached picture at once, or
 * shows the placeholder and requests the picture. The listener registered in the constructor fades
 * in a later-loaded picture only if it still matches the cell's current key. A click on the image
 * goes to the given listener with this adapter, whose data field holds the payload the owner set.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;

/**
 * Implements single view logic and is a event transmission proxy from view
 */
final class ItemAdapter {

	public final View view;
	public final ImageView imageView;

	/**
	 * Payload of the bound item, handed to click listeners through getData.
	 */
	private Object data;

	private final PictureLoader pictureLoader;
	private final View placeholderView;
	private final Animation fadeInAnimation;
	private final Animation fadeOutAnimation;
	private String imageUrl;

	public ItemAdapter(View view, PictureLoader pictureLoader, final OnViewClickListener onViewClickListener) {
		this.view = view;
		this.pictureLoader = pictureLoader;
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

		imageView = (ImageView) view.findViewById(R.id.image).findViewById(R.id.shadow_content);
		placeholderView = view.findViewById(R.id.image_placeholder);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewClickListener.onClick(ItemAdapter.this);
			}
		});
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(160);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        // The placeholder is hidden only when its fade-out ends, so it stays visible while the
        // picture fades in over it.
        fadeOutAnimation.setAnimationListener(new SimpleAnimationListener(){
        	@Override
        	public void onAnimationEnd(Animation animation) {
        		placeholderView.setVisibility(View.GONE);
        	}
        });
        fadeOutAnimation.setDuration(160);
    }

	public void setData(Object data) {
		this.data = data;
	}
	public Object getData() {
		return data;
	}

	/**
	 * @param imageUrl
	 * 		key of the picture to show
	 * @param fallbackPictureLoaderCallable
	 * 		Callable used to load the picture if it has not been found
	 *      in the picture loader's cache
	 */
	public void setImage(String imageUrl, Callable<Bitmap> fallbackPictureLoaderCallable) {
		// Rebinding the same key leaves the cell untouched, so it neither flashes the placeholder
		// nor requests the picture again; imageUrl must not be null because equals is called on
		// it.
		if (imageUrl.equals(this.imageUrl)) {
			return;
		}
		pictureLoader.cancelRequest(this.imageUrl);
		this.imageUrl = imageUrl;
		Bitmap bitmap = pictureLoader.getPicture(imageUrl);
		if (bitmap != null) {
			setImageBitmap(bitmap, false);
		} else {
			setImageBitmap(null, false);
			// The result arrives later through onPictureLoadedListener, which fades it in.
			pictureLoader.requestPhoto(imageUrl, fallbackPictureLoaderCallable);
		}
	}

	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String pictureUrl, Bitmap bitmap) {
			// The loader reports every picture it loads; this key check drops results for other
			// cells or for a key this recycled cell no longer shows.
			if (pictureUrl.equals(imageUrl)) {
				setImageBitmap(bitmap, true);
			}
		}
	};

	private void setImageBitmap(Bitmap bitmap, boolean doAnimation) {
		if (bitmap == null) {
			// Stops a fade-out still running from an earlier picture so the placeholder stays
			// visible for the empty cell.
			placeholderView.clearAnimation();
			placeholderView.setVisibility(View.VISIBLE);
		} else {
			if (doAnimation) {
				placeholderView.startAnimation(fadeOutAnimation);
			} else {
				placeholderView.setVisibility(View.GONE);
			}
		}
		imageView.setImageBitmap(bitmap);
		if (doAnimation) {
			imageView.startAnimation(fadeInAnimation);
		} else {
			imageView.clearAnimation();
		}
	}

	public interface OnViewClickListener {
		void onClick(ItemAdapter itemAdapter);
	}
}
