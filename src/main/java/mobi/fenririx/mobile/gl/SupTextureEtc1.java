/*
 * Holds an ETC1 image read from a stream and uploads it as level 0 of the bound 2D texture;
 * ETC1Util decodes it to RGB bytes where the device lacks ETC1 support.
 */
package mobi.fenririx.mobile.gl;

import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;

class SupTextureEtc1 extends SupTexture {
	public ETC1Util.ETC1Texture texture;

	public SupTextureEtc1(InputStream is, int u) {
		super();
		uniformLocation = u;
		try {
			texture = ETC1Util.createTexture(is);
		} catch (IOException e) {
		}
	}

	@Override
	public void loadTexture() {
		ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB,
				GLES20.GL_UNSIGNED_BYTE, texture);
	}
}
