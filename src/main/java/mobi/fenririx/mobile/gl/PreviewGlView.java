package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Surface the edit screen draws its picture on. It asks for an OpenGL ES 2.0 context with 8-bit
 * RGBA and a 16-bit depth buffer; the caller sets the PreviewRenderer.
 */
public class PreviewGlView extends GLSurfaceView {

	public PreviewGlView(Context context) {
		super(context);
		init();
	}

	public PreviewGlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// GLSurfaceView needs this before setRenderer is called, which is why it runs in the
		// constructors.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	}
}
