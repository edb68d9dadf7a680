/*
 * Keeps one extra texture source and its sampler uniform location, and builds the SupTexture from
 * the Context passed as the first data argument when the SoftHolder base calls init.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;

import mobi.fenririx.common.SoftHolder;
import mobi.fenririx.mobile.decorations.Effect;

class SupTexHolder extends SoftHolder<SupTexture>{
	final Effect.TextureSource textureSource;
	final int uniformId;

	SupTexHolder(Effect.TextureSource textureSource, int uniformId) {
		super();
		this.textureSource = textureSource;
		this.uniformId = uniformId;
	}

	@Override
	protected SupTexture init(Object... data) {
		Context context = (Context) data[0];
		
		return SupTexture.create(context, textureSource, uniformId);
	}
}
