package mobi.fenririx.mobile.gl;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera preview shows a centred square of the camera's picture, whatever the view's shape. */
@RunWith(RobolectricTestRunner.class)
public class CameraTexOperatorTest {

	@Test
	public void portraitAndSquareViewsCropACentredSquare() {
		// A null renderer is enough, because texBounds is given both sizes.
		CameraTexOperator operator = new CameraTexOperator(null);
		// 600x800: three quarters of the height, an eighth trimmed at each end.
		assertEquals(new RectF(0f, 0.125f, 1f, 0.875f), operator.texBounds(600, 800));
		assertEquals(new RectF(0f, 0f, 1f, 1f), operator.texBounds(500, 500));
		// A landscape view trims the width instead: 600 / 800 = 0.75, so 0.125 comes off each
		// side.
		assertEquals(new RectF(0.125f, 0f, 0.875f, 1f), operator.texBounds(800, 600));
	}
}
