/*
 * Renders one PreviewRenderer frame without a window. doRender saves the thread's current EGL
 * binding and builds a display, config, context and pbuffer. It then calls the renderer's
 * callbacks in the GLSurfaceView order and reads the pixels back. Its finally block restores or
 * clears the binding before destroying the surface and context.
 */
package mobi.fenririx.mobile.gl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * Runs a PreviewRenderer once without a view: it makes its own OpenGL ES 2.0 context with a
 * width x height pbuffer on the calling thread, draws one frame and reads it back. Any thread may
 * call it; a context that was current on that thread before is made current again afterwards.
 */
public class OffscreenGlRenderer {

	private final PreviewRenderer renderer;
	private final int width;
	private final int height;

	public OffscreenGlRenderer(PreviewRenderer renderer, int width, int height) {
		this.renderer = renderer;
		this.width = width;
		this.height = height;
	}

	public Bitmap doRender() {
		// Saved so the finally block can put back whatever context this thread had bound before.
		EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
		EGLContext previousContext = EGL14.eglGetCurrentContext();
		EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// Major version goes into index 0, minor into index 1; neither is read afterwards.
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new IllegalStateException("eglInitialize failed: " + EGL14.eglGetError());
		}

		int[] configAttributes = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] configCount = new int[1];
		// Asks for at most one matching config, written to configs[0].
		if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0)) {
			throw new IllegalStateException("eglChooseConfig failed: " + EGL14.eglGetError());
		}
		EGLConfig config = configs[0];

		// Client version 2 matches the ES2 renderable type the config was chosen with.
		int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
		if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
			throw new IllegalStateException("eglCreateContext failed: " + EGL14.eglGetError());
		}

		int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttributes, 0);
		if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)) {
			// The try/finally that tears down both objects has not begun yet, so the context is
			// destroyed here.
			EGL14.eglDestroyContext(display, context);
			throw new IllegalStateException("eglCreatePbufferSurface failed: " + EGL14.eglGetError());
		}

		try {
			if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
				throw new IllegalStateException("eglMakeCurrent failed: " + EGL14.eglGetError());
			}
			// The renderer draws through static GLES20 calls, so the gl and config arguments can
			// be null.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
			renderer.onDrawFrame(null);
			// Read while the pbuffer is still current, before finally unbinds it.
			return CardsUtils.savePixels(width, height);
		} finally {
			if (previousContext != null && !previousContext.equals(EGL14.EGL_NO_CONTEXT)) {
				EGL14.eglMakeCurrent(previousDisplay, previousDraw, previousRead, previousContext);
			} else {
				// With no earlier context, this thread is left with nothing bound.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			}
			// Teardown failures are only logged, so an already rendered bitmap is still returned.
			if (!EGL14.eglDestroySurface(display, surface) || !EGL14.eglDestroyContext(display, context)) {
				Log.d("Offscreen GL teardown: " + EGL14.eglGetError());
			}
		}
	}
}
