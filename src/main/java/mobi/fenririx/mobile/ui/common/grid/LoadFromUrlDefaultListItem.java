/*
 * List item that uses its picture URL as the picture key and supplies a callable that downloads
 * the picture with the application's HTTP client, passing thumbnailSize for both size arguments of
 * the scale parameters.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;

/**
 * Default list item compatible with PhotoGridSegment.
 * Uses http client and compatible with PictureLoader.
 */
public final class LoadFromUrlDefaultListItem implements ListItem {

	/**
	 * Built once per item and handed to the picture loader by ItemAdapter.setImage when the
	 * picture is not cached.
	 */
	private final LoadPictureFromUrlCallable loadPictureCallable;
	private final String pictureUrl;
	private final Object data;

	public LoadFromUrlDefaultListItem(Context context, String pictureUrl, int thumbnailSize, Object data) {
		this.pictureUrl = pictureUrl;
		this.data = data;

		HttpClient httpClient = AppImpl.from(context).httpClient();
		loadPictureCallable = new LoadPictureFromUrlCallable(pictureUrl, httpClient);
		loadPictureCallable.setScaleParameters(1, thumbnailSize, thumbnailSize, true);
	}

	@Override
	public Callable<Bitmap> getLoadPictureCallable() {
		return loadPictureCallable;
	}

	@Override
	public String getPictureUid() {
		return pictureUrl;
	}

	@Override
	public Object getData() {
		return data;
	}

}
