package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;
import mobi.fenririx.mobile.model.social.facebook.ImageInfo;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

/**
 * Binds one photo to a grid cell and loads its thumbnail. On attach it picks the image size
 * closest to the estimated cell size and starts a GetThumbnailTask, unless a bitmap is still held
 * or a task is running. The result sits behind a soft reference, with a strong one kept only while
 * a view is attached; when the last view detaches the task is abandoned and the strong reference
 * dropped.
 */
class ItemAdapter extends ListItemAdapter {

    private final int estimatedPhotoSize;
    private final HttpClient httpClient;
	/**
	 * The strong reference keeps the soft one from being cleared while the cell is on screen.
	 */
	private Bitmap photoBitmap;
	private final Comparator<ImageInfo> bestMatchComparator = new Comparator<ImageInfo>() {
		@Override
		public int compare(ImageInfo lhs, ImageInfo rhs) {
			return Float.compare(getMatchIndex(lhs, estimatedPhotoSize), getMatchIndex(rhs, estimatedPhotoSize));
		}
	};
	private final FacebookPhoto photo;
	
	private GetThumbnailTask getThumbnailTask;
	/**
	 * Once cleared by the garbage collector, the next attach starts a new task, which reads the
	 * cached file instead of downloading again.
	 */
	private SoftReference<Bitmap> cachedPhotoReference;
	
	public ItemAdapter(Context context, HttpClient httpClient, FacebookPhoto photo) {
		estimatedPhotoSize = ThreeColumnsAdapter.estimateCellSize(context.getResources().getDisplayMetrics());
        this.httpClient = httpClient;
        this.photo = photo;
	}
	
	public FacebookPhoto getPhoto() {
		return photo;
	}
	
	public Bitmap getPhotoBitmap() {
		return cachedPhotoReference != null ? cachedPhotoReference.get() : null;
	}
	
	private final CallbackAsyncTask.Callback<Bitmap> getThumbnailTaskController = new CallbackAsyncTask.Callback<Bitmap>() {
		@Override
		public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
			// Cleared first so a later attach can start a new task; a failure is only logged and
			// is retried on the next attach.
			ItemAdapter.this.getThumbnailTask = null;
			if (throwable == null) {
				cachedPhotoReference = new SoftReference<Bitmap>(result);
				photoBitmap = result;
				updateViews();
			} else {
				Log.e(throwable);
			}
		}
	};
	
	@Override
	protected void onViewAttached(View view) {
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
		// The holder lives in the view's tag, so a recycled view looks up its ImageView only once.
		if (viewHolder == null) {
			ViewHolder newViewHolder = new ViewHolder(view);
			ViewTags.setTag(view, R.id.viewHolder, newViewHolder);
		}
		photoBitmap = cachedPhotoReference != null ? cachedPhotoReference.get() : null;
		if (photoBitmap == null && getThumbnailTask == null) {
			ImageInfo image = getBestMatchedImage(photo);
			getThumbnailTask = new GetThumbnailTask(httpClient, image.url, photo.id, image.width, image.height);
			getThumbnailTask.execute(getThumbnailTaskController );
		}
	}
	
	@Override
	protected void onLastViewDeattached() {
		photoBitmap = null;
		if (getThumbnailTask != null) {
			getThumbnailTask.abandon();
			getThumbnailTask = null;
		}
	}

	@Override
	protected void onViewUpdate(View view) {
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
		ImageView imageView = viewHolder.imageView;
		Bitmap photo = getPhotoBitmap();
		if (photo != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(photo);
			imageView.setBackgroundDrawable(null);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
	}

	private class ViewHolder {
		public final ImageView imageView;
		
		public ViewHolder(View viewRoot) {
			imageView = (ImageView) viewRoot.findViewById(R.id.image).findViewById(R.id.shadow_content);
		}
	}
    
    public String getPhotoId() {
		return photo.id;
	}

    private ImageInfo getBestMatchedImage(FacebookPhoto facebookPhoto) {
        // A sorted copy leaves the photo's own array in its order; the photo needs at least one
        // image, since the first element is returned.
        ImageInfo[] images = Arrays.copyOf(facebookPhoto.images, facebookPhoto.images.length);
        Arrays.sort(images, bestMatchComparator);
        return images[0];
    }

    // Lower is better; images smaller than the target are penalized half as much as larger ones
    private float getMatchIndex(ImageInfo imageInfo, int size) {
    	// Example with size 200: a shorter side of 100 scores 0.5*(200-100)/100 = 0.5, 300 scores
    	// (300-200)/200 = 0.5, and 150 scores 0.5*50/150 ≈ 0.17, so the 150 image wins.
    	final int min = Math.min(imageInfo.width, imageInfo.height);
        return min <= size ? 0.5f*((float)size-min)/min : ((float)min-size)/size;
    }
}
