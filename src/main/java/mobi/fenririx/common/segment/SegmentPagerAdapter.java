/*
 * Pager adapter base that builds each page from a UiSegment and defers adding page views to the
 * container until the update batch ends. startUpdate clears the pending set, instantiateItem
 * reuses the segment's existing view or creates one and records it by position, and finishUpdate
 * inserts the pending views.
 */
package mobi.fenririx.common.segment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.TreeMap;

public abstract class SegmentPagerAdapter extends android.support.v4.view.PagerAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Views instantiated during the current update, keyed and sorted by page position.
     */
    private final TreeMap<Integer, View> preparedViews = new TreeMap<Integer, View>();

    public SegmentPagerAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        preparedViews.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UiSegment segment = getItem(position);
        View view = segment.getView();
        if (view == null) {
            view = segment.createView(context, layoutInflater);
        }
        preparedViews.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Only detaches the view; the segment keeps it, so a later instantiateItem for that
        // position reuses it instead of creating it again.
        container.removeView((View) view);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Views are drained in ascending position and each is inserted at child index 0, so with
        // positions 1 and 2 pending the container ends with view 2 before view 1 at its front.
        while (!preparedViews.isEmpty()) {
            int firstKey = preparedViews.firstKey();
            View view = preparedViews.remove(firstKey);
            container.addView(view, 0);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    protected abstract UiSegment getItem(int position);
}
