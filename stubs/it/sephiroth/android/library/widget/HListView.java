// Stand-in for the it.sephiroth HListView library (HListView), which no registry serves: a small
// horizontal list over a ListAdapter with only the members this app calls (setAdapter,
// setOnScrollListener, getFirstVisiblePosition, item clicks, and the app's own setScrollTo and
// scrollItemToLeft).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Lays out the adapter's views in a row, left to right, showing only the ones that fit. It scrolls
 * by dragging and flinging, recycles views per view type, and reports a tap that no child takes as
 * an item click.
 */
public class HListView extends AbsHListView {

	private ListAdapter adapter;
	private final SparseArray<ArrayList<View>> scrapViews = new SparseArray<ArrayList<View>>();

	/** Adapter position of the first child. */
	private int firstPosition;
	/** Left edge of the first child, relative to the left padding. */
	private int firstLeft;
	/** Set when the adapter's data changed: the next layout binds every visible view again. */
	private boolean dataChanged = true;

	private final OverScroller scroller;
	private int lastScrollerX;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		removeAllViewsInLayout();
		scrapViews.clear();
		this.adapter = adapter;
		firstPosition = 0;
		firstLeft = 0;
		dataChanged = true;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		// This stub keeps no selection state and always returns null here. The library's HListView
		// instead returns the child at the selected position when an item is selected.
		return null;
	}

	@Override
	public void setSelection(int position) {
		setScrollTo((long) position << 32);
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	/**
	 * Shows the list from a packed position: the adapter position in the high 32 bits and the left
	 * offset of that item, in pixels, in the low 32 bits.
	 */
	public void setScrollTo(long position) {
		scroller.forceFinished(true);
		firstPosition = (int) (position >> 32);
		firstLeft = (int) position;
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Scrolls smoothly until the item at the position sits at the left edge (as far as the end of
	 * the list allows). An item that is not on screen is jumped to.
	 */
	public void scrollItemToLeft(int position) {
		View child = position >= firstPosition ? getChildAt(position - firstPosition) : null;
		if (child == null) {
			setScrollTo((long) position << 32);
		} else {
			scroller.forceFinished(true);
			lastScrollerX = 0;
			scroller.startScroll(0, 0, getPaddingLeft() - child.getLeft(), 0, 300);
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
			invalidate();
		}
	}

	// ------ Measure and layout ------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			// Without a fixed height the list is as high as its first item.
			int childHeight = 0;
			if (adapter != null && adapter.getCount() > 0) {
				View child = obtainView(0);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				childHeight = child.getMeasuredHeight();
				addScrapView(child, adapter.getItemViewType(0));
			}
			int wanted = childHeight + getPaddingTop() + getPaddingBottom();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = adapter != null ? adapter.getCount() : 0;
		if (count == 0) {
			recycleAllChildren();
			firstPosition = 0;
			firstLeft = 0;
			dataChanged = false;
		} else if (dataChanged || getChildCount() == 0) {
			recycleAllChildren();
			if (firstPosition >= count) {
				firstPosition = count - 1;
				firstLeft = 0;
			}
			if (firstPosition < 0) {
				firstPosition = 0;
				firstLeft = 0;
			}
			View child = addItemView(firstPosition, true);
			placeItemView(child, getPaddingLeft() + firstLeft);
			dataChanged = false;
			fillAndClamp();
		} else {
			// Same data: the children keep their bindings and are only measured and placed again.
			int left = getChildAt(0).getLeft();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureItemView(child);
				placeItemView(child, left);
				left += child.getMeasuredWidth();
			}
			fillAndClamp();
		}
		invokeOnItemScrollListener();
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		View convertView = null;
		ArrayList<View> scrap = type >= 0 ? scrapViews.get(type) : null;
		if (scrap != null && !scrap.isEmpty()) {
			convertView = scrap.remove(scrap.size() - 1);
		}
		return adapter.getView(position, convertView, this);
	}

	private void addScrapView(View view, int type) {
		if (type < 0) {
			return;
		}
		ArrayList<View> scrap = scrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			scrapViews.put(type, scrap);
		}
		scrap.add(view);
	}

	private View addItemView(int position, boolean atEnd) {
		View child = obtainView(position);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		LayoutParams lp;
		if (params == null) {
			lp = (LayoutParams) generateDefaultLayoutParams();
		} else if (params instanceof LayoutParams) {
			lp = (LayoutParams) params;
		} else {
			lp = new LayoutParams(params);
		}
		lp.viewType = adapter.getItemViewType(position);
		addViewInLayout(child, atEnd ? -1 : 0, lp, true);
		measureItemView(child);
		return child;
	}

	private void measureItemView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int available = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
		int heightSpec;
		if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
		} else if (lp.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
		}
		int widthSpec = lp.width >= 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	/** Puts the child at the given left edge, centred vertically. */
	private void placeItemView(View child, int left) {
		int available = getHeight() - getPaddingTop() - getPaddingBottom();
		int top = getPaddingTop() + Math.max(0, (available - child.getMeasuredHeight()) / 2);
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	private void recycleAllChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			addScrapView(child, ((LayoutParams) child.getLayoutParams()).viewType);
		}
		removeAllViewsInLayout();
	}

	private void recycleChild(View child) {
		removeViewInLayout(child);
		addScrapView(child, ((LayoutParams) child.getLayoutParams()).viewType);
	}

	/**
	 * Adds views on both sides until the width is covered, keeps the row from being pulled past
	 * either end, and drops the views that have left the screen.
	 */
	private void fillAndClamp() {
		if (getChildCount() == 0) {
			return;
		}
		fillGaps();

		int count = adapter.getCount();
		int leftEdge = getPaddingLeft();
		int rightEdge = getWidth() - getPaddingRight();
		View first = getChildAt(0);
		View last = getChildAt(getChildCount() - 1);
		int shift = 0;
		if (firstPosition + getChildCount() == count && last.getRight() < rightEdge) {
			shift = rightEdge - last.getRight();
		}
		if (firstPosition == 0 && first.getLeft() + shift > leftEdge) {
			shift = leftEdge - first.getLeft();
		}
		if (shift != 0) {
			offsetChildren(shift);
			fillGaps();
		}

		while (getChildCount() > 1 && getChildAt(0).getRight() <= leftEdge) {
			recycleChild(getChildAt(0));
			firstPosition++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= rightEdge) {
			recycleChild(getChildAt(getChildCount() - 1));
		}
		firstLeft = getChildAt(0).getLeft() - leftEdge;
	}

	private void fillGaps() {
		int count = adapter.getCount();
		int leftEdge = getPaddingLeft();
		int rightEdge = getWidth() - getPaddingRight();
		while (true) {
			View last = getChildAt(getChildCount() - 1);
			int lastPosition = firstPosition + getChildCount() - 1;
			if (last.getRight() >= rightEdge || lastPosition + 1 >= count) {
				break;
			}
			View child = addItemView(lastPosition + 1, true);
			placeItemView(child, last.getRight());
		}
		while (firstPosition > 0 && getChildAt(0).getLeft() > leftEdge) {
			View first = getChildAt(0);
			View child = addItemView(firstPosition - 1, false);
			placeItemView(child, first.getLeft() - child.getMeasuredWidth());
			firstPosition--;
		}
	}

	private void offsetChildren(int dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
	}

	/** Moves the row by dx pixels (positive moves it to the right). */
	private void trackMotionScroll(int dx) {
		if (getChildCount() == 0 || dx == 0) {
			return;
		}
		offsetChildren(dx);
		fillAndClamp();
		invokeOnItemScrollListener();
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int delta = x - lastScrollerX;
			lastScrollerX = x;
			trackMotionScroll(delta);
			invalidate();
		} else if (!dragging) {
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	// ------ Touch --------------------------------------------------------------

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a fling stops it and takes the gesture.
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				startDragging(ev.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			float x = ev.getX();
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				startDragging(x);
			}
			if (dragging) {
				int dx = (int) (x - lastX);
				lastX += dx;
				trackMotionScroll(dx);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocity = (int) velocityTracker.getXVelocity();
				if (Math.abs(velocity) > minimumVelocity) {
					lastScrollerX = 0;
					scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
					reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
					invalidate();
				} else {
					reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				// A tap only gives an item click when the finger is lifted. This stub shows no
				// pressed state and never reports long presses, unlike the library, whose list
				// also passes long presses to an OnItemLongClickListener.
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION) {
					playSoundEffect(SoundEffectConstants.CLICK);
					performItemClick(getChildAt(position - firstPosition), position, adapter.getItemId(position));
				}
			}
			dragging = false;
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			}
			dragging = false;
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		return true;
	}

	private void startDragging(float x) {
		dragging = true;
		lastX = x;
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private int pointToPosition(int x, int y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return firstPosition + i;
			}
		}
		return INVALID_POSITION;
	}
}
