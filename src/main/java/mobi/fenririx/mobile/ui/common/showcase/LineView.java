/*
 * Lays out up to three children in one row of equal-width cells, with a padding-sized gap before,
 * between and after them, and pads the row vertically so stacked rows meet one padding apart.
 */
package mobi.fenririx.mobile.ui.common.showcase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.LayoutUtils;

class LineView extends ViewGroup {
	private final int padding;
	private final int halfPaddingStart;
	private final int halfPaddingEnd;

	private View view1;
	private View view2;
	private View view3;

	private boolean isLastView;
	private int bottomLineExtraPadding;

	public LineView(Context context, int padding) {
		super(context);
		this.padding = Ui.toPixels(getContext(), padding);
		// A padding of 5 splits into 2 and 3, so the two halves always add back to the full
		// padding.
		this.halfPaddingStart = this.padding / 2;
		this.halfPaddingEnd = this.padding - halfPaddingStart;
		onLastViewSettingChanged();
	}

	public void layoutAsLastView(boolean isLastView) {
		if (this.isLastView != isLastView) {
			this.isLastView = isLastView;
			onLastViewSettingChanged();
		}
	}

	/**
	 * Only positions 0 to 2 exist; any other fails the debug assertion and yields null.
	 */
	public View getContent(int position) {
		View result;
		switch (position) {
		case 0:
			result = view1;
			break;
		case 1:
			result = view2;
			break;
		case 2:
			result = view3;
			break;
		default:
			AssertDebug.fail("position = " + position);
			result = null;
			break;
		}
		return result;
	}

	public void setContent(int position, View view) {
		View contentView = getContent(position);

		// Passing the view a slot already holds does nothing.
		if (contentView != view) {
			// remove old view, if any
			if (contentView != null) {
				removeView(contentView);
			}

			switch (position) {
			case 0:
				view1 = view;
				addView(view);
				break;
			case 1:
				view2 = view;
				addView(view);
				break;
			case 2:
				view3 = view;
				addView(view);
				break;
			default:
				AssertDebug.fail("position = " + position);
			}
		}
	}

	/**
	 * Only stored; it takes effect the next time the last-view flag changes, so set it before
	 * layoutAsLastView(true).
	 */
	public void setBottomLineExtraPadding(int bottomLineExtraPadding) {
		this.bottomLineExtraPadding = bottomLineExtraPadding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);

		final int viewVerticalPaddings = getPaddingTop() + getPaddingBottom();
		// three views per line, four paddings around them
		final int viewWidth = (width - padding * 4) / 3;
		// With padding 8 and width 320, each cell is (320 - 32) / 3 = 96 wide, and the default
		// height is 96 plus the vertical padding, giving square cells.
		final int height = getDefaultSize(viewWidth + viewVerticalPaddings,
				heightMeasureSpec);
		final int viewHeight = height - viewVerticalPaddings;

		if (view1 != null) {
			LayoutUtils.measureChildExactly(view1, viewWidth, viewHeight);
		}

		if (view2 != null) {
			LayoutUtils.measureChildExactly(view2, viewWidth, viewHeight);
		}

		if (view3 != null) {
			LayoutUtils.measureChildExactly(view3, viewWidth, viewHeight);
		}

		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int viewWidth = (width - padding * 4) / 3;

		if (view1 != null) {
			LayoutUtils.layoutChild(view1, getPaddingLeft(), getPaddingTop());
		}

		if (view2 != null) {
			// Slot k starts at paddingLeft + k * (viewWidth + padding), so 8, 112 and 216 with the
			// numbers above.
			LayoutUtils.layoutChild(view2, getPaddingLeft() + viewWidth
					+ padding, getPaddingTop());
		}

		if (view3 != null) {
			LayoutUtils.layoutChild(view3, getPaddingLeft() + viewWidth * 2
					+ padding * 2, getPaddingTop());
		}
	}

	private void onLastViewSettingChanged() {
		if (isLastView) {
			// Top gets the end half and bottom the start half so adjacent rows meet one padding
			// apart; a last row closes with a full padding plus the extra.
			setPadding(padding, halfPaddingEnd, padding, padding
					+ bottomLineExtraPadding);
		} else {
			setPadding(padding, halfPaddingEnd, padding, halfPaddingStart);
		}
	}
}
