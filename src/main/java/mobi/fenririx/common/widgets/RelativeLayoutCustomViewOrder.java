/*
 * A RelativeLayout whose children draw in an order set by a drawOrder layout attribute rather than
 * by child index. After inflation, each child becomes a SortKey of its index and drawOrder, and
 * the keys are sorted. getChildDrawingOrder then returns the view index for each drawing position.
 * The custom LayoutParams read drawOrder from XML.
 */
package mobi.fenririx.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.common.R;

public class RelativeLayoutCustomViewOrder extends RelativeLayout {
	private final ArrayList<SortKey> sortKeys = new ArrayList<RelativeLayoutCustomViewOrder.SortKey>();
	
	public RelativeLayoutCustomViewOrder(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this flag, RelativeLayout never calls getChildDrawingOrder.
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The key list is built once after inflation, so children added later change childCount
		// and take the fallback branch in getChildDrawingOrder.
		sortKeys.clear();
		for(int index = 0; index < getChildCount(); index++){
			View child = getChildAt(index);
			ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
			SortKey sortKey;
			if (checkLayoutParams(layoutParams)) {
				LayoutParams castedLayoutParams = (LayoutParams) layoutParams;
				sortKey = new SortKey(index, castedLayoutParams.drawOrder);
			} else{
				// Children without the custom params draw as drawOrder 0.
				sortKey = new SortKey(index, 0);
			}
			sortKeys.add(sortKey);
		}
		Collections.sort(sortKeys);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int index) {
		int result;
		// The sorted list is only used while the child count still matches its size.
		if(childCount == sortKeys.size()){
			SortKey sortKey = sortKeys.get(index);
			result = sortKey.viewIndex;
		} else{
			AssertDebug.fail();
			result = super.getChildDrawingOrder(childCount, index);
		}
		return result;
	}
	
	@Override
	public RelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RelativeLayoutCustomViewOrder.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof RelativeLayoutCustomViewOrder.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new RelativeLayoutCustomViewOrder.LayoutParams(p);
	}

	private static class SortKey implements Comparable<SortKey>{
		public final int viewIndex;
		public final int drawOrder;

		public SortKey(int viewIndex, int drawOrder) {
			this.viewIndex = viewIndex;
			this.drawOrder = drawOrder;
		}

		@Override
		public int compareTo(SortKey another) {
			// Lower drawOrder draws first, beneath the others, and ties keep index order. For
			// example, the keys {0,1}, {1,0} and {2,0} sort to view indices 1, 2, 0.
			return drawOrder == another.drawOrder ? compareInts(viewIndex, another.viewIndex) : compareInts(drawOrder, another.drawOrder);
		}
		
		@Override
		public String toString() {
			return "{" + viewIndex + ", " + drawOrder + "}";
		}
		
		private static int compareInts(int a, int b) {
			return a > b ? 1 : (a < b ? -1 : 0);
		}
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {
		public int drawOrder;

		public LayoutParams(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelativeLayoutCustomViewOrder_Layout);
			// drawOrder defaults to 0 when the attribute is absent.
			this.drawOrder = a.getInt(R.styleable.RelativeLayoutCustomViewOrder_Layout_layout_drawOrder, 0);
		}
		
		/**
		 * Params converted from another type keep the field's default drawOrder of 0.
		 */
		public LayoutParams(final ViewGroup.LayoutParams other) {
			super(other);
		}
	}
}
