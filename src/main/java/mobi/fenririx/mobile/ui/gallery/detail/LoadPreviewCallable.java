/*
 * Caching loader that stores files under a "preview" subfolder and decodes them with
 * BitmapLoader's thumbnail routine at the configured width, height and rough flag.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import mobi.fenririx.common.BitmapLoader;

public class LoadPreviewCallable extends BaseLoadAndCacheCallable {

    public LoadPreviewCallable(Context context, Uri uri) {
        super(context, uri, "preview");
    }

    @Override
    protected Bitmap getBitmap() throws IOException {
        return BitmapLoader.createBitmapThumbnail(context,  uri, width, height, rough);
    }

}
