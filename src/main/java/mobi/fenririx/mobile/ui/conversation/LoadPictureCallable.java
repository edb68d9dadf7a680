/*
 * Returns a decoded Bitmap for a picture, downloading it to a local file first when the file is
 * absent. A file already at photoFilePath is reused and never fetched again. If the file is still
 * missing after the download, one retry is made with "_n." in the URL replaced by "_s.". Both
 * width and height must be nonzero for a center-crop-sized decode, otherwise the file is decoded
 * at full size, and a null bitmap becomes an exception.
 */
package mobi.fenririx.mobile.ui.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.AppImpl;

public class LoadPictureCallable implements Callable<Bitmap> {
	private final HttpClient httpClient;	
	private final String pictureUrl;
	private final String photoFilePath;
	private final int width;
	private final int height;

	public LoadPictureCallable(Context context, String pictureUrl, String photoFilePath, int width, int height) {
		httpClient = AppImpl.from(context).httpClient();
		this.pictureUrl = pictureUrl;
		this.photoFilePath = photoFilePath;
		this.width = width;
		this.height = height;
	}

	@Override
	public Bitmap call() throws Exception {
		String url = this.pictureUrl;
				
		File file = new File(photoFilePath);
		if ( !file.exists()) {
			httpClient.execute(url, new FileResult(file));
			if(!file.exists()){
				String tmpURL = url.replace("_n.", "_s.");
				httpClient.execute(tmpURL, new FileResult(file));
			}
		}

		Bitmap bitmap;
		if (width != 0 && height != 0) {
			bitmap = BitmapLoader.loadOptimizedForCenterCrop(photoFilePath, width, height, true);
		} else {
			bitmap = BitmapFactory.decodeFile(photoFilePath);
		}
		if (bitmap == null) {
			throw new Exception("Failed to decode bitmap");
		}

		return bitmap;
	}
}
