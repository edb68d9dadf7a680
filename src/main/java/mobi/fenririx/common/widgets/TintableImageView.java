package mobi.fenririx.common.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView tinted by its selected state: the selected image shows its own colours, any other
 * is dimmed. Tab strips mark the current tab selected.
 */
public class TintableImageView extends ImageView {

	/**
	 * Alpha 0x99 is 153 of 255, about 60% black.
	 */
	private static final int UNSELECTED_TINT = 0x99000000;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTint();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// setSelected changes the drawable state, so the tint follows selection through here.
		updateTint();
	}

	private void updateTint() {
		if (isSelected()) {
			clearColorFilter();
		} else {
			// SRC_ATOP darkens only where the image has pixels and keeps its transparent parts
			// clear.
			setColorFilter(UNSELECTED_TINT, PorterDuff.Mode.SRC_ATOP);
		}
	}
}
