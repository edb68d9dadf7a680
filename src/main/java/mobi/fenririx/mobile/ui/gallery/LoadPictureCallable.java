/*
 * Holds what one photo load needs and, when called, builds a thumbnail of the file at the given
 * size and rotation through BitmapLoader; ItemAdapter hands it to the picture loader along with
 * its file name.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;

class LoadPictureCallable implements Callable<Bitmap> {
	private final String imageFileName;
	private final int rotation;
	private final int suggestedSize;

	public LoadPictureCallable(String imageFileName, int rotation, int suggestedSize) {
		this.imageFileName = imageFileName;
		this.rotation = rotation;
		this.suggestedSize = suggestedSize;
	}

	@Override
	public Bitmap call() throws Exception {
		return BitmapLoader.createCardThumbnail(imageFileName, suggestedSize, true, rotation);
	}
}
