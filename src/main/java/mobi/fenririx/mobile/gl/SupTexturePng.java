/*
 * Holds decoded pixels in a wrapped int buffer and uploads them as an RGBA level-0 image into
 * whatever 2D texture is bound when loadTexture runs.
 */
package mobi.fenririx.mobile.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

class SupTexturePng extends SupTexture {
	public Buffer data;
	public final int width;
	public final int height;

	public SupTexturePng(int w, int h, int[] d) {
		super();
		width = w;
		height = h;
		data = IntBuffer.wrap(d);
	}

	@Override
	public void loadTexture() {
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);

	}
}
