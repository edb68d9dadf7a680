/*
 * Loads a photo thumbnail off the main thread, downloading it into a cache file only when that
 * file is missing and then decoding the file into a bitmap.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

class GetThumbnailTask extends CallbackAsyncTask<Bitmap> {
	private final HttpClient httpClient;
	private final String url;
	private final String id;
	private final int width;
	private final int height;

	public GetThumbnailTask(HttpClient httpClient, String url, String id, int width, int height) {
        this.httpClient = httpClient;
        this.url = url;
        this.id = id;
        this.width = width;
        this.height = height;
	}
	
	@Override
	protected Bitmap doTask() throws Exception {
		// Photo id and size form the name, e.g. id 42 at 130x130 gives 42_130x130.jpg, so each
		// size of a photo has its own cached copy.
		String path = FileDir.cache()+"/facebook/pictures/picture/"+id+"_"+String.valueOf(width)+"x"+String.valueOf(height)+".jpg";
		File file = new File(path);
		if (!file.exists()) {
			httpClient.execute(url, new FileResult(file));
		}
		return BitmapFactory.decodeFile(path);
	}
}
