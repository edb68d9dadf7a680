/*
 * Callable that builds a card thumbnail from an image file by passing the file name, suggested
 * size and rotation to BitmapLoader.createCardThumbnail, for use as a picture loader fallback.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;

/**
 * Callable used to get images.
 */
class LoadPictureCallable implements Callable<Bitmap> {

	private final int rotation;
	private final String imageFileName;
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
