/*
 * A ViewGroup with three fixed slots held in views. onMeasure sizes slot 0 as a square two small
 * cells plus one gap wide and slots 1 and 2 as small squares, and onLayout places them from the
 * same formulas. setContent adds or removes children only when a slot's view changes.
 */
package mobi.fenririx.mobile.ui.common.showcase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.LayoutUtils;

/**
 * First row of the showcase: slot 0 is a large square over two columns and two rows, slots 1 and
 * 2 are stacked in the third column. Column widths and paddings match LineView.
 */
class ShowcaseView extends ViewGroup {
	/**
	 * In pixels, converted from the constructor's value. It is both the gap between cells and the
	 * left and right inset.
	 */
	private final int padding;
	private final int halfPaddingStart;
	private final int halfPaddingEnd;

	private final View[] views = new View[3];

	public ShowcaseView(Context context, int padding) {
		super(context);
		this.padding = Ui.toPixels(getContext(), padding);
		// Splits one gap between the top and the bottom: a padding of 5 gives 3 on top and 2
		// below, so the two edges add up to one full gap.
		this.halfPaddingStart = this.padding / 2;
		this.halfPaddingEnd = this.padding - halfPaddingStart;
		setPadding(this.padding, halfPaddingEnd, this.padding, halfPaddingStart);
	}

	public View getContent(int position) {
		if (position < 0 || position >= views.length) {
			// An out-of-range position fails through AssertDebug and then returns null.
			AssertDebug.fail("position = " + position);
			return null;
		}
		return views[position];
	}

	/**
	 * Replaces the child in a slot only when it differs, so the same view is never added twice.
	 */
	public void setContent(int position, View view) {
		if (position < 0 || position >= views.length) {
			AssertDebug.fail("position = " + position);
			return;
		}
		View contentView = views[position];
		if (contentView != view) {
			if (contentView != null) {
				removeView(contentView);
			}
			views[position] = view;
			if (view != null) {
				addView(view);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);
		// Three columns and four gaps, two at the edges and two between. With width 320 and
		// padding 8, small = (320 - 32) / 3 = 96 and big = 96 * 2 + 8 = 200.
		final int smallSize = (width - padding * 4) / 3;
		final int bigSize = smallSize * 2 + padding;
		// The content height is used only when the height spec is unspecified, as in a scrolling
		// list; otherwise getDefaultSize takes the size from the spec.
		final int height = getDefaultSize(bigSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

		if (views[0] != null) {
			LayoutUtils.measureChildExactly(views[0], bigSize, bigSize);
		}
		for (int i = 1; i < views.length; i++) {
			if (views[i] != null) {
				LayoutUtils.measureChildExactly(views[i], smallSize, smallSize);
			}
		}

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Recomputes the cell sizes from the final width with the same formulas as onMeasure.
		final int width = r - l;
		final int smallSize = (width - padding * 4) / 3;
		final int bigSize = smallSize * 2 + padding;
		// The x of the third column: left padding, the big cell and one gap, 8 + 200 + 8 = 216
		// with the numbers above.
		final int right = getPaddingLeft() + bigSize + padding;

		if (views[0] != null) {
			LayoutUtils.layoutChild(views[0], getPaddingLeft(), getPaddingTop());
		}
		if (views[1] != null) {
			LayoutUtils.layoutChild(views[1], right, getPaddingTop());
		}
		if (views[2] != null) {
			// One small cell and one gap below slot 1, so slot 2's bottom lines up with slot 0's:
			// 96 + 8 + 96 = 200.
			LayoutUtils.layoutChild(views[2], right, getPaddingTop() + smallSize + padding);
		}
	}
}
