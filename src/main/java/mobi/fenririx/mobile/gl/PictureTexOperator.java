package mobi.fenririx.mobile.gl;

import static android.opengl.GLES20.*;

import android.graphics.RectF;

import java.nio.IntBuffer;

/**
 * Feeds a still picture held in memory (PictureRendererFrameProvider, BitmapFrameProvider) through
 * an ordinary 2-D texture. The provider's ints are already in upload order (red and blue swapped),
 * so they go to GL as RGBA bytes unchanged.
 */
class PictureTexOperator implements FirstTexOperator {
	private final PreviewRenderer renderer;
	private final int[] textures = new int[1];

	private IntBuffer uploadedFrame;
	private int uploadedWidth;
	private int uploadedHeight;

	PictureTexOperator(PreviewRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void generateFrameTexture() {
		glGenTextures(1, textures, 0);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, textures[0]);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		// A new texture holds nothing yet, so the next setFrame uploads whatever the provider has.
		uploadedFrame = null;
		PreviewRenderer.checkGlError("generateFrameTexture()");
	}

	@Override
	public void setFrame() {
		FrameProvider provider = renderer.frameProvider;
		IntBuffer frame = provider.getFrame();
		int width = provider.getFrameWidth();
		int height = provider.getFrameHeight();

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, textures[0]);
		// Uploading is skipped when the same buffer object and size were already sent and the
		// provider says its frame cannot change. New contents written into the same buffer are
		// then not seen.
		if (frame != null && width > 0 && height > 0
				&& (provider.frameCanChange() || frame != uploadedFrame
						|| width != uploadedWidth || height != uploadedHeight)) {
			// glTexImage2D reads from the buffer's current position, which an earlier read may
			// have moved.
			frame.position(0);
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, frame);
			uploadedFrame = frame;
			uploadedWidth = width;
			uploadedHeight = height;
		}

		// Set even when nothing was uploaded. A null frame leaves the sizes as given, and zero
		// sizes make onDrawFrame clear to black.
		renderer.width = width;
		renderer.height = height;

		PreviewRenderer.checkGlError("setPictureFrame()");
	}

	@Override
	public void bindFrameTexture() {
		glBindTexture(GL_TEXTURE_2D, textures[0]);
	}

	/**
	 * The largest square at the texture's origin, in texture units, moved and scaled by the
	 * provider's card matrix: the part of the picture that makes the card.
	 */
	@Override
	public RectF texBounds(int viewWidth, int viewHeigth) {
		// For a 1280x720 frame the side is 720, giving bounds (0, 0, 0.5625, 1) before the matrix
		// is applied.
		float side = Math.min(viewWidth, viewHeigth);
		RectF bounds = new RectF(0f, 0f, side / viewWidth, side / viewHeigth);
		renderer.frameProvider.getMatrix().mapRect(bounds);
		return bounds;
	}
}
