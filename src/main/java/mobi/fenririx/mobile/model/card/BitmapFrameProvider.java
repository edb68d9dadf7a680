/*
 * Serves one still image to the GL frame pipeline through the FrameProvider interface. The
 * constructor passes the image's pixel array through GLHelper.bgrToRgb and then wraps that same
 * array, so getFrame returns a buffer over the bitmap's own storage rather than a copy. Bounding
 * parameters live in a four-float array that setBounding fills and getBoundingParameters returns
 * under the object's lock.
 */
package mobi.fenririx.mobile.model.card;

import android.graphics.Matrix;

import java.nio.IntBuffer;

import mobi.fenririx.mobile.gl.FrameProvider;
import mobi.fenririx.mobile.gl.GLHelper;

class BitmapFrameProvider implements FrameProvider {
	
	private int width;
	private int height;
	private IntBuffer data;
	private int orientation;
	private Matrix matrix = new Matrix();
	private float[] boundingParam = new float[4];

	public BitmapFrameProvider(BgrBitmap image, int orientation,
			float boundingRadius, float boundingX, float boundingY) {
		this.width = image.width;
		this.height = image.height;
		this.orientation = orientation;
		setBounding(boundingRadius, boundingX, boundingY, 0f);
		GLHelper.bgrToRgb(image.data);
		this.data = IntBuffer.wrap(image.data);
	}
	
	@Override
	public int getFrameWidth() {
		return width;
	}

	@Override
	public int getFrameHeight() {
		return height;
	}

	@Override
	public IntBuffer getFrame() {
		return data;
	}

	@Override
	public boolean frameCanChange() {
		return true;
	}

	@Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	public synchronized void setBounding(float boundingRadius, float boundingX,
			float boundingY, float transition) {
		// Slots are x, y, radius, transition, which differs from the argument order; readers index
		// the array by these positions.
		boundingParam[0] = boundingX;
		boundingParam[1] = boundingY;
		boundingParam[2] = boundingRadius;
		boundingParam[3] = transition; 
	}
	@Override
	public synchronized float[] getBoundingParameters() {
		return boundingParam;
	}
	
	@Override
	public boolean isTouchInAction() {
		return false;
	}


	@Override
	public void setBoundingParameters(float[] boundingParameters) {
		// Takes the caller's array itself, so later setBounding calls write into that array.
		boundingParam = boundingParameters;
	}

}
