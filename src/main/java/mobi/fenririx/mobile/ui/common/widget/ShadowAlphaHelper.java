package mobi.fenririx.mobile.ui.common.widget;

import android.view.View;

/**
 * Shows and hides the touch overlay of a ShadowImageButton.
 */
class ShadowAlphaHelper {

	ShadowAlphaHelper() {
	}

	public void hide(View overlay) {
		// INVISIBLE keeps the overlay's space, so the button's layout does not shift.
		overlay.setVisibility(View.INVISIBLE);
	}

	public void show(View overlay) {
		overlay.setVisibility(View.VISIBLE);
	}
}
