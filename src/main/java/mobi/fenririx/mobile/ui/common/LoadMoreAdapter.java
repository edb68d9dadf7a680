/*
 * Wraps a source BaseAdapter and, while showLoadMoreProgress is set, appends one progress row at
 * position source.getCount(). Every source change is relayed through dataSetObserver, so the list
 * only needs to observe this adapter. The progress row has its own view type, one past the
 * source's types, so the list never hands a source row's view to the progress row, or the progress
 * view to a source row.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import mobi.fenririx.common.Ui;

/**
 * Shows the rows of a source adapter and, while more data is loading, one extra progress row at
 * the end.
 */
public class LoadMoreAdapter extends BaseAdapter {
    private final Context context;
    private final BaseAdapter source;
    private boolean showLoadMoreProgress;

    /**
     * Relays the source's change and invalidation notices to this adapter's observers.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public LoadMoreAdapter(Context context, BaseAdapter source) {
        this.context = context;
        this.source = source;
        source.registerDataSetObserver(dataSetObserver);
    }

    public void setShowLoadMoreProgress(boolean showLoadMoreProgress) {
        // Only a real change notifies, so repeated calls while loading do not rebuild the list.
        if (this.showLoadMoreProgress != showLoadMoreProgress) {
            this.showLoadMoreProgress = showLoadMoreProgress;
            notifyDataSetChanged();
        }
    }

    /**
     * Any position at or past the source count is the progress row. With 4 source rows and the
     * flag on, the count is 5 and position 4 is the progress row.
     */
    private boolean isProgressRow(int position) {
        return position >= source.getCount();
    }

    @Override
    public int getCount() {
        return source.getCount() + (showLoadMoreProgress ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The progress row has no item, so it gives null here and id -1 below.
        return isProgressRow(position) ? null : source.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isProgressRow(position) ? -1 : source.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return source.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isProgressRow(position)) {
            // A source with 2 view types uses 0 and 1, so the progress row takes type 2 and
            // getViewTypeCount reports 3.
            return source.getViewTypeCount();
        }
        return source.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // The progress row cannot be clicked.
        return !isProgressRow(position) && source.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Always false because of the progress row, so the list asks isEnabled row by row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isProgressRow(position)) {
            return source.getView(position, convertView, parent);
        }
        // A recycled view of the progress type is already a progress row, so it is returned
        // unchanged.
        if (convertView != null) {
            return convertView;
        }
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Puts 8 units, converted by Ui.toPixels, above and below the centered spinner.
        int padding = Ui.toPixels(context, 8);
        row.setPadding(0, padding, 0, padding);
        ProgressBar progressBar = new ProgressBar(context);
        row.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return row;
    }
}
