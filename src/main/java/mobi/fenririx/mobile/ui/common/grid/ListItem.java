package mobi.fenririx.mobile.ui.common.grid;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

/**
 * One picture of a PhotoGridSegment: how to load it, its cache key and the caller's own data.
 */
public interface ListItem {
	Callable<Bitmap> getLoadPictureCallable();

	String getPictureUid();

	/**
	 * The value DataSource.loadMore receives for the last item.
	 */
	Object getData();
}
