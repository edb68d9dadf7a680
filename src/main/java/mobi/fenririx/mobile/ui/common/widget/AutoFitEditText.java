package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText whose text shrinks so that one line fits its width; the size set in the layout is
 * the largest it uses.
 */
public class AutoFitEditText extends EditText {
	private final float maxTextSize;

	public AutoFitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	/**
	 * The largest whole text size, up to maxSize (and at least 1), at which the text is no wider
	 * than maxWidth with the given paint. The paint itself is left as it was.
	 */
	public static float resolveTextSize(String text, Paint paint, int maxWidth, int maxSize) {
		// Measured on a copy, so the view's paint keeps its size until setTextSize.
		Paint probe = new Paint(paint);
		int size = maxSize;
		if (text != null) {
			// Steps down one pixel at a time; 1 is returned even if the text still overflows, and
			// a null text keeps maxSize.
			while (size > 1) {
				probe.setTextSize(size);
				if (probe.measureText(text) <= maxWidth) {
					break;
				}
				size--;
			}
		}
		return size;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refitText();
	}

	private void refitText() {
		// Called from the super constructor before maxTextSize is set.
		if (maxTextSize <= 0) {
			return;
		}
		// Width inside the padding and compound drawables.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0) {
			return;
		}
		float size = resolveTextSize(getText().toString(), getPaint(), width, (int) maxTextSize);
		// Only an actual change is applied, since setTextSize starts a new layout.
		if (size != getTextSize()) {
			// Pixels, the unit getTextSize returns.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
