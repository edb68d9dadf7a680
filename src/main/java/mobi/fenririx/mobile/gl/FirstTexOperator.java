/*
 * Creates, updates, binds and crops the renderer's first frame texture.
 */
package mobi.fenririx.mobile.gl;

import android.graphics.RectF;

interface FirstTexOperator {
	public void generateFrameTexture();
	public void setFrame();
	public void bindFrameTexture();
	public RectF texBounds(int viewWidth, int viewHeigth);
}
