/*
 * Turns a BaseAdapter into ViewPager pages. instantiateItem asks the source for the view of a
 * position and offers it a page of the same view type that the pager dropped earlier; destroyItem
 * puts each dropped page back into the pool for its type. The type is kept as a tag on the page so
 * destroyItem can find the right pool. Source changes call notifyDataSetChanged, and
 * getItemPosition answers POSITION_NONE for every page, so the pager destroys and re-creates all
 * current pages.
 */
package mobi.fenririx.mobile.ui.common;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;

/**
 * Shows the views of a list adapter as pages. Pages that leave the pager are kept for reuse, and
 * every change of the source rebuilds all pages, so inserted or deleted items show at once.
 */
public class PagerGenericAdapter extends PagerAdapter {
    private final BaseAdapter source;
    /**
     * Pools of detached pages, keyed by the source's view type.
     */
    private final SparseArray<ArrayList<View>> recycledViews = new SparseArray<ArrayList<View>>();

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    public PagerGenericAdapter(BaseAdapter source) {
        this.source = source;
        source.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int type = source.getItemViewType(position);
        ArrayList<View> views = recycledViews.get(type);
        View convertView = null;
        if (views != null && !views.isEmpty()) {
            // Takes the last pooled page of this type, if any. The source may reuse it or return a
            // new view.
            convertView = views.remove(views.size() - 1);
        }
        View view = source.getView(position, convertView, container);
        // Set on every page, because destroyItem reads the type back from this tag.
        ViewTags.setTag(view, R.id.type, type);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The type tagged in instantiateItem, so the page returns to the pool it can be taken from
        // again.
        int type = (Integer) ViewTags.getTag(view, R.id.type);
        ArrayList<View> views = recycledViews.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            recycledViews.put(type, views);
        }
        views.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // No page keeps its place, so any change rebuilds all shown pages.
        return POSITION_NONE;
    }
}
