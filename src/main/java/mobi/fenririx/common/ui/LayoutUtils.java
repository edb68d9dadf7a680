/*
 * Static helpers for custom ViewGroups that force a child's measured size or place an already
 * measured child at a point or inside a parent rectangle by Gravity. The layout helpers read
 * getMeasuredWidth and getMeasuredHeight, so children must be measured before they are placed.
 */
package mobi.fenririx.common.ui;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

public abstract class LayoutUtils {
	public static void measureChildExactly(View child, int maxWidth, int maxHeight) {
		final int childWidthMS = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
		final int childHeightMS = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
		child.measure(childWidthMS, childHeightMS);
	}

	public static void layoutChild(View child, int left, int top) {
		final int childWidth = child.getMeasuredWidth();
		final int childHeight = child.getMeasuredHeight();
		child.layout(left, top, left + childWidth, top + childHeight);
	}

	public static void layoutWithGravity(final View child, final Rect parent, final int gravity) {
		layoutWithGravity(child, parent.left, parent.top, parent.right, parent.bottom, gravity);
	}

	public static void layoutWithGravity(final View child, final int parentLeft, final int parentTop,
			final int parentRight, final int parentBottom, final int gravity) {
		final int childWidth = child.getMeasuredWidth();
		final int childHeight = child.getMeasuredHeight();

		int childLeft = 0;
		int childTop = 0;

		// A gravity of -1 skips both switches and places the child at 0,0, not at the parent's
		// left and top.
		if (gravity != -1) {
			final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

			switch (horizontalGravity) {
			case Gravity.LEFT:
				childLeft = parentLeft;
				break;
			case Gravity.RIGHT:
				childLeft = parentRight - childWidth;
				break;
			case Gravity.CENTER_HORIZONTAL:
				// Centres the child by halving the leftover space. A parent spanning 0..100 with a
				// child of width 40 gives left 30, and integer division rounds odd remainders
				// down.
				childLeft = parentLeft + (parentRight - parentLeft - childWidth) / 2;
				break;
			// Unset or combined horizontal bits fall back to the parent's left edge.
			default:
				childLeft = parentLeft;
			}

			switch (verticalGravity) {
			case Gravity.TOP:
				childTop = parentTop;
				break;
			case Gravity.BOTTOM:
				childTop = parentBottom - childHeight;
				break;
			case Gravity.CENTER_VERTICAL:
				// Uses the same halving as the horizontal case. Parent top 10 and bottom 70 with a
				// child of height 20 gives top 30.
				childTop = parentTop + (parentBottom - parentTop - childHeight) / 2;
				break;
			default:
				childTop = parentTop;
				break;
			}
		}
		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
	}
}
