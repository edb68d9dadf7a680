package mobi.fenririx.common.widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView whose shadow is given in dips rather than pixels.
 */
public class TextViewShadowDips extends TextView {

	public TextViewShadowDips(Context context) {
		super(context);
	}

	public void setShadowLayerDips(float radius, float dx, float dy, int color) {
		// Example: at density 1.5, a radius of 2 dips becomes 3 px. The color is passed unchanged.
		float density = getResources().getDisplayMetrics().density;
		setShadowLayer(radius * density, dx * density, dy * density, color);
	}
}
