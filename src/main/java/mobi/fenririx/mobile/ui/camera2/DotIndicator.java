/*
 * Draws a horizontal row of pageCount circles centered in the view, the one at currentItem opaque
 * white and the rest translucent white. setPageCount changes the measured width, so it requests a
 * layout as well as a redraw, while setCurrentItem only redraws. Sizes are converted from
 * density-independent units once, in the constructor.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot drawn solid. A current item outside
 * the range highlights no dot.
 */
public class DotIndicator extends View {

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float spacing;

	private int pageCount;
	/**
	 * -1 means no dot is highlighted until setCurrentItem is called.
	 */
	private int currentItem = -1;

	public DotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The radius is 3 units and the center-to-center spacing 12 units; at density 2 that is a
		// 6px radius and a 24px spacing.
		radius = 3f * density;
		spacing = 12f * density;
		dotPaint.setColor(Color.argb(110, 255, 255, 255));
		currentPaint.setColor(Color.WHITE);
	}

	public void setPageCount(int pageCount) {
		if (this.pageCount != pageCount) {
			this.pageCount = pageCount;
			requestLayout();
			invalidate();
		}
	}

	public void setCurrentItem(int currentItem) {
		if (this.currentItem != currentItem) {
			this.currentItem = currentItem;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes one spacing cell: 5 pages at density 2 measure 5 * 24 = 120px wide and
		// 12px high, plus padding.
		int width = (int) Math.ceil(pageCount * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowWidth = pageCount * spacing;
		// x is the center of the first dot: the row is centered in the content area, and the first
		// center sits half a cell in. With width 200, no padding and 5 pages at 24px, x = (200 -
		// 120) / 2 + 12 = 52, so the dots fall at 52, 76, 100, 124 and 148.
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + spacing / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < pageCount; i++) {
			canvas.drawCircle(x + i * spacing, y, radius, i == currentItem ? currentPaint : dotPaint);
		}
	}
}
