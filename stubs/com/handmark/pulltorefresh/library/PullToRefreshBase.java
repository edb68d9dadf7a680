// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh), which no registry serves:
// written from this app's calls only. A layout that wraps one refreshable view; dragging it past
// its start while the mode allows it shows a spinner and calls the OnRefreshListener until
// onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		/** No pulling and no refreshing. */
		DISABLED,
		/** Pulling from the start (top, or the first page) starts a refresh. */
		PULL_FROM_START,
		/** Only setRefreshing-like calls from code refresh; pulling does nothing. */
		MANUAL_REFRESH_ONLY
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final ProgressBar refreshIndicator;
	private final int touchSlop;
	private final float pullThreshold;

	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;

	private boolean beingDragged;
	private float initialX, initialY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Only a spinner is shown here; the library shows a header with labels that follows the
		// pull.
		refreshIndicator = new ProgressBar(context);
		refreshIndicator.setVisibility(View.GONE);
		addView(refreshIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, isVerticalPull() ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
						: Gravity.LEFT | Gravity.CENTER_VERTICAL));

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = 64 * context.getResources().getDisplayMetrics().density;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its very start, so a further pull means refresh.
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * Vertical for lists and grids, horizontal for pagers.
	 */
	protected boolean isVerticalPull() {
		return true;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * With no setRefreshing() here, MANUAL_REFRESH_ONLY never refreshes, unlike the library.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		refreshIndicator.setVisibility(View.GONE);
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		refreshableView.setOnTouchListener(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled() || mode != Mode.PULL_FROM_START || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			beingDragged = false;
			initialX = event.getX();
			initialY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float along = isVerticalPull() ? event.getY() - initialY : event.getX() - initialX;
			float across = isVerticalPull() ? event.getX() - initialX : event.getY() - initialY;
			if (along > touchSlop && along > Math.abs(across) && isReadyForPullStart()) {
				beingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!beingDragged) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Nothing moves while dragging, unlike the library, which scrolls the header with the
			// finger.
			return true;
		case MotionEvent.ACTION_UP:
			beingDragged = false;
			float along = isVerticalPull() ? event.getY() - initialY : event.getX() - initialX;
			if (along >= pullThreshold) {
				startRefreshing();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			return true;
		}
		return true;
	}

	private void startRefreshing() {
		refreshing = true;
		refreshIndicator.setVisibility(View.VISIBLE);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}
}
