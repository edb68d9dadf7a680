// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh), which no registry serves:
// written from this app's calls only. Pull-to-refresh around a GridView; the grid takes the
// numColumns, spacing and stretchMode attributes given to this view in the layout.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.Arrays;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context, null);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// Only these four attributes reach the grid here; the library passes the whole attribute
		// set to it.
		GridView grid = new GridView(context);
		if (attrs != null) {
			// obtainStyledAttributes needs the attribute ids in ascending order.
			int[] ids = {android.R.attr.numColumns, android.R.attr.horizontalSpacing,
					android.R.attr.verticalSpacing, android.R.attr.stretchMode};
			int[] sorted = ids.clone();
			Arrays.sort(sorted);
			TypedArray a = context.obtainStyledAttributes(attrs, sorted);
			int numColumns = Arrays.binarySearch(sorted, android.R.attr.numColumns);
			int horizontalSpacing = Arrays.binarySearch(sorted, android.R.attr.horizontalSpacing);
			int verticalSpacing = Arrays.binarySearch(sorted, android.R.attr.verticalSpacing);
			int stretchMode = Arrays.binarySearch(sorted, android.R.attr.stretchMode);
			if (a.hasValue(numColumns)) {
				grid.setNumColumns(a.getInt(numColumns, 1));
			}
			if (a.hasValue(horizontalSpacing)) {
				grid.setHorizontalSpacing(a.getDimensionPixelSize(horizontalSpacing, 0));
			}
			if (a.hasValue(verticalSpacing)) {
				grid.setVerticalSpacing(a.getDimensionPixelSize(verticalSpacing, 0));
			}
			if (a.hasValue(stretchMode)) {
				grid.setStretchMode(a.getInt(stretchMode, GridView.STRETCH_COLUMN_WIDTH));
			}
			a.recycle();
		}
		return grid;
	}
}
