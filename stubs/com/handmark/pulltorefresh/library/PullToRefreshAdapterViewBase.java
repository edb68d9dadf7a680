// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh), which no registry serves:
// written from this app's calls only. Common part of the list and grid versions: the adapter and
// scroll listener go to the wrapped AbsListView, which is ready to pull when scrolled to its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		if (view.getCount() == 0 || view.getChildCount() == 0) {
			return true;
		}
		View first = view.getChildAt(0);
		return view.getFirstVisiblePosition() == 0 && first.getTop() >= view.getPaddingTop();
	}
}
