/*
 * Feeds live camera frames to the preview renderer through an external OES texture.
 * generateFrameTexture creates the texture and passes its id to the frame provider, which builds a
 * surface texture on it, so it must run before setFrame or bindFrameTexture use that id. setFrame
 * latches the newest camera image, rebinds the texture and copies the frame size into the
 * renderer. texBounds chooses a centered slice of the texture for a given view size.
 */
package mobi.fenririx.mobile.gl;

import static android.opengl.GLES20.*;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.os.Build;

import mobi.fenririx.mobile.ui.edit.CameraFrameProvider;

class CameraTexOperator implements FirstTexOperator {
    private PreviewRenderer renderer;
    /**
     * Holds the single generated texture name, which stays 0 until generateFrameTexture fills it.
     */
    private int[] textures = new int[1];

    CameraTexOperator(PreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void generateFrameTexture() {
        glGenTextures(1, textures, 0);
        // Can't do mipmapping with camera source
        glActiveTexture(GL_TEXTURE1);
        // The texture is configured on unit 1, while setFrame later binds it on unit 0.
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);										
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Clamp to edge is the only option
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        PreviewRenderer.checkGlError("generateFrameTexture()");

        ((CameraFrameProvider)renderer.frameProvider).createSurfaceTexture(textures[0]);
    }

    @Override
    public void bindFrameTexture() {
        // Reset the binding before binding the frame texture again
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setFrame() {
        glActiveTexture(GL_TEXTURE0);
        ((CameraFrameProvider)renderer.frameProvider).surfaceTexture.updateTexImage();
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);

        // The size is refreshed after every latch, so the renderer tracks the provider's current
        // frame dimensions.
        renderer.width = renderer.frameProvider.getFrameWidth();
        renderer.height = renderer.frameProvider.getFrameHeight();

        PreviewRenderer.checkGlError("setCameraFrame()");
    }

	@Override
	public RectF texBounds(int viewWidth, int viewHeigth) {
		// The longer view side keeps only short/long of the texture, centered: for 800x400, temp
		// is 0.5 and shift 0.25, giving left 0.25 and right 0.75.
		if (viewWidth > viewHeigth) {
			// slice of width
			float temp = 1.0f - 1f * viewHeigth / viewWidth;
			float shift = temp / 2f;
			return new RectF(temp - shift, 0.0f, 1.0f - shift, 1.0f);
		} else {
			// slice of height
			float temp = 1.0f - 1f * viewWidth / viewHeigth;
			float shift = temp / 2f;
			return new RectF(0.0f, temp - shift, 1.0f, 1.0f - shift);
		}
    }
}
