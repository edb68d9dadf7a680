/*
 * A LinearLayout that paints a styled drawable between its children after they are drawn. The
 * separator and its top and bottom margins come from XML attributes. Each visible child except the
 * last gets a separator centred on its right edge, spanning the layout height minus the margins.
 */
package mobi.fenririx.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import mobi.fenririx.mobile.common.R;

public class LinearLayoutWithSeparators extends LinearLayout {
	private final Drawable separator;
	private final int separatorMarginTop;
	private final int separatorMarginBottom;
	private final Rect tempRect = new Rect();
	
	public LinearLayoutWithSeparators(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Missing margin attributes default to 0. A missing drawable leaves separator null, and
		// drawing is then skipped.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutWithSeparators);
		separator = attributes.getDrawable(R.styleable.LinearLayoutWithSeparators_list_separator);
		separatorMarginTop = attributes.getDimensionPixelOffset(R.styleable.LinearLayoutWithSeparators_list_separator_marginTop, 0);
		separatorMarginBottom = attributes.getDimensionPixelOffset(R.styleable.LinearLayoutWithSeparators_list_separator_marginBottom, 0);
		attributes.recycle();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children puts the separators on top of them.
		super.dispatchDraw(canvas);
		if (separator != null) {
			// Stops before the last child so no separator trails the row, and a hidden child gets
			// none.
			for (int index = 0; index < getChildCount() - 1; index++) {
				View view = getChildAt(index);
				if (view.getVisibility() == View.VISIBLE) {
					final Rect separatorRect = tempRect;
					separatorRect.set(view.getRight(), separatorMarginTop, view.getRight() + separator.getIntrinsicWidth(), getHeight() - separatorMarginBottom);
					// Shifts left by half the intrinsic width to centre the separator on the edge:
					// a width of 4 at right edge 100 spans 98..102.
					separatorRect.offset(-separator.getIntrinsicWidth() / 2, 0);
					separator.setBounds(separatorRect);
					separator.draw(canvas);
				}
			}
		}
	}
}
