/*
 * Holds one gallery image: its path, its MediaStore id, its add time in seconds and a mutable
 * selection flag. It also holds a loader set up to decode a square preview, suggestedSize on each
 * side, from the image's content URI.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Images;

final class Item
{
    public Item(Context context, String imageFileName, long imageId, int rotation, long imageCreateTime, int suggestedSize)
    {
        this.imageFileName = imageFileName;
        this.imageId = imageId;
        this.imageCreateTime = imageCreateTime;

        Uri uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imageId);
        loadPictureCallable = new LoadAndCacheCallable(context, uri);
        loadPictureCallable.setScaleParameters(suggestedSize, suggestedSize, true);
    }

    public final String imageFileName;
    public final long imageCreateTime;
    public final long imageId;

    public boolean selected;

    public final LoadAndCacheCallable loadPictureCallable;
}
