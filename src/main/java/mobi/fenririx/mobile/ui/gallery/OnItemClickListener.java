package mobi.fenririx.mobile.ui.gallery;

import android.graphics.Bitmap;

/**
 * Reports taps on gallery pictures, by media store image id; the bitmap is the thumbnail shown,
 * or null when there is none yet.
 */
public interface OnItemClickListener {
    void onItemClick(long imageId, Bitmap bitmap);

    /**
     * A long press reports only the image id, with no bitmap.
     */
    void onItemLongClick(long imageId);

    void onItemDoubleTap(long imageId, Bitmap bitmap);
}
