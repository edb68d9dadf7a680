/*
 * Creates GL textures for an effect's extra images and picks a subclass by resource extension:
 * ETC1 data for pkm, decoded bitmap pixels for anything else. create only generates the texture
 * name. The caller then binds that name and calls loadTexture, which each subclass overrides to
 * upload.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.InputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.decorations.Effect;

class SupTexture {
	protected int id;
	protected int uniformLocation;

	public static SupTexture create(Context context, Effect.TextureSource textureSource, int uniformId) {
		String extension = Utils.getResExtension(context, textureSource.resId);
		SupTexture r;
		if ("pkm".equals(extension)) {
			InputStream is = context.getResources().openRawResource(textureSource.resId);
			r = new SupTextureEtc1(is, uniformId);
		} else {
			Bitmap bm = textureSource.loadTextureBitmap(context);
			if (bm == null) {
				Log.toFlurry("Null texture", "tex", textureSource.toString());
				throw new NullPointerException("Null texture " + textureSource.toString());
			}

			int w = bm.getWidth();
			int h = bm.getHeight();
    
			final int[] data = new int[w * h];
			bm.getPixels(data, 0, w, 0, 0, w, h);
			// The pixels are already copied out as packed ints, so the bitmap can be recycled
			// before the upload.
			bm.recycle();

			// Swaps channels in place for every bitmap resource except those with the pngreverse
			// extension.
			if (!"pngreverse".equals(extension)) {
				Log.logTimeStart();
				GLHelper.bgrToRgb(data); 
			} 
	
			r = new SupTexturePng(w, h, data);
		}
		
		r.uniformLocation = uniformId;
		
		int idHolder[] = new int[1];
		GLES20.glGenTextures(1, idHolder, 0);
		r.id = idHolder[0];
		return r;
	}

	public void loadTexture() {
		throw new RuntimeException("Can't be here");
	}
}
