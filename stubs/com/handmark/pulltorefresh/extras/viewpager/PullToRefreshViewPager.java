// Stand-in for Android-PullToRefresh's extras (com.handmark.pulltorefresh.extras.viewpager),
// which no registry serves: written from this app's calls only. Pull-to-refresh around a support
// ViewPager, pulled sideways from its first page.
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public PullToRefreshViewPager(Context context) {
		super(context, null);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		return new ViewPager(context);
	}

	@Override
	protected boolean isVerticalPull() {
		return false;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getCurrentItem() == 0;
	}
}
