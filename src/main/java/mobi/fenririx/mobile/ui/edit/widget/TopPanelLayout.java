/*
 * Coordinates the DropDownList children of a LinearLayout so that expanding one collapses the
 * others. After inflation the layout collects its direct DropDownList children and attaches one
 * shared expand listener to each. While a list is expanded, the panel is stretched to MATCH_PARENT
 * height. A touch outside that list collapses it and shrinks the panel back to the
 * edit_topbar_height dimension. dispatchTouchEvent sees every touch before the children do, which
 * is what lets it intercept taps outside the open list.
 */
package mobi.fenririx.mobile.ui.edit.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;

public class TopPanelLayout extends LinearLayout {
	/**
	 * Reused for every touch event so the hit test allocates no Rect.
	 */
	private final Rect tempRect = new Rect();
	private ArrayList<DropDownList> dropDownLists;

	public TopPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only direct children are scanned, so a DropDownList nested inside another ViewGroup is
		// not tracked or collapsed.
		dropDownLists = new ArrayList<DropDownList>();
		for (int i = 0; i < getChildCount(); ++i) {
			View view = getChildAt(i);
			if (view instanceof DropDownList) {
				DropDownList dropDownList = (DropDownList) view;
				dropDownList.setOnExpandListener(onDropDownListExpandListener);
				dropDownLists.add(dropDownList);
			}
		}
		dropDownLists.trimToSize();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		DropDownList expandedList = getExpandedList();
		if (expandedList != null) {
			// Event coordinates are relative to this layout, which matches the parent-relative
			// rectangle that getHitRect fills for a child.
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			Rect rect = tempRect;
			expandedList.getHitRect(rect);
			if (rect.contains(x, y)) {
				return super.dispatchTouchEvent(ev);
			} else {
				// A touch outside the open list is consumed here: it only closes the list and
				// restores the panel height, and no child receives it.
				expandedList.collapse();
				onAllCollapsed();
				return true;
			}
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	private DropDownList getExpandedList() {
		for (DropDownList dropDownList : dropDownLists) {
			if (dropDownList.isExpanded()) {
				return dropDownList;
			}
		}
		return null;
	}

	private final DropDownList.OnExpandListener onDropDownListExpandListener = new DropDownList.OnExpandListener() {
		@Override
		public void onExpand(DropDownList dropDownList) {
			for (DropDownList list : dropDownLists) {
				if (list != dropDownList) {
					list.collapse();
				}
			}
			// Growing the panel to MATCH_PARENT gives the expanded list room to show beyond the
			// normal bar height.
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			setLayoutParams(params);
		}

		@Override
		public void onCollapse(DropDownList view) {
			onAllCollapsed();
		}
	};
	
	/**
	 * Restores the fixed bar height from resources; reached both from the outside-touch path and
	 * from a list's own onCollapse callback.
	 */
	private void onAllCollapsed() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.edit_topbar_height);
		setLayoutParams(layoutParams);
		requestLayout();
		
	}
}
