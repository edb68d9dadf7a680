/*
 * Wraps another Adapter and presents its items as rows of a fixed number of columns, so a list
 * view shows them as a grid. Each row is a LinearLayout holding the source's own views, plus blank
 * stub views that pad out the final row. The gap between neighbouring cells and rows is split into
 * two halves, and separate edge paddings apply at the outer sides. onMetricsChanged recomputes the
 * halves, the edges and the cell size, taking the width from the screen in auto mode. A
 * DataSetObserver on the source forwards its change and invalidation notices, so the grid
 * refreshes along with the source.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;

public class GridAdapter extends BaseAdapter {
    /**
     * The two-argument constructor converts this to pixels for itemsPadding.
     */
    public static final float DEFAULT_PADDING_DIPS = 1;

    /**
     * Cell kinds stored on each child as a view tag under R.id.type; NULL stands for a slot that
     * has no child yet.
     */
    private static final int NULL = 0;
    private static final int ITEM = 1;
    private static final int STUB = 2;

    private final Context context;
    private final int columns;

    private int cellHeight;
    private int cellWidth;
    /**
     * True when the constructor received -1 as the cell width, meaning the width is derived from
     * the screen width instead.
     */
    private final boolean autoCellWidth;

    private Adapter source;
    private int itemsPadding;
    private int halfPaddingStart;
    private int halfPaddingEnd;
    /**
     * Once setEdgesPaddings has run, onMetricsChanged no longer resets the edge paddings to
     * itemsPadding.
     */
    private boolean overrideEdgesPadding;
    private int topEdgePadding;
    private int bottomEdgePadding;
    private int rightEdgePadding;
    private int leftEdgePadding;
    /**
     * Added to cellWidth to form cellHeight, for cells taller than they are wide.
     */
    private int cellExtraHeight;

    /**
     * Moved between sources by setSourceAdapter, so only the current source drives refreshes.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        public void onChanged() {
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public GridAdapter(final Context context, final int columns) {
        this(context, columns, -1, Ui.toPixels(context, DEFAULT_PADDING_DIPS));
    }

    /**
     * Passing -1 as cellWidth requests auto width; onMetricsChanged runs here so every derived
     * size is ready before the first getView.
     */
    public GridAdapter(final Context context, final int columns, final int cellWidth, final int itemsPadding) {
        this.context = context;
        this.columns = columns;
        this.itemsPadding = itemsPadding;
        this.cellWidth = cellWidth;
        this.autoCellWidth = cellWidth == -1;
        onMetricsChanged();
    }

    public void setEdgesPadding(final int p) {
        setEdgesPaddings(p, p, p, p);
    }

    public void setCellExtraHeight(int h) {
        cellExtraHeight = h;
        onMetricsChanged();
    }

    /**
     * Argument order is left, right, top, bottom, unlike View.setPadding's left, top, right,
     * bottom.
     */
    public void setEdgesPaddings(final int left, final int right, final int top, final int bottom) {
        leftEdgePadding = left;
        rightEdgePadding = right;
        topEdgePadding = top;
        bottomEdgePadding = bottom;
        overrideEdgesPadding = true;
        onMetricsChanged();
    }

    private void onMetricsChanged() {
        // Splits itemsPadding so the two halves add back to the whole, with the start half taking
        // the odd pixel: 3 gives start 2 and end 1.
        halfPaddingStart = itemsPadding - itemsPadding / 2;
        halfPaddingEnd = itemsPadding - halfPaddingStart;
        if (!overrideEdgesPadding) {
            topEdgePadding = itemsPadding;
            bottomEdgePadding = itemsPadding;
            leftEdgePadding = itemsPadding;
            rightEdgePadding = itemsPadding;
        }

        // Derived from the screen width only when constructed with -1; recomputed on each metric
        // change so edge padding changes are taken into account.
        if (autoCellWidth) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int w = metrics.widthPixels;
            // Reserves both edges plus one gap between each pair of columns. Example: 1080 px
            // wide, 3 columns, edges and gaps of 2 give padding 8 and cellWidth (1080-8)/3 = 357,
            // with the remainder dropped.
            final int padding = leftEdgePadding + (columns - 1) * itemsPadding + rightEdgePadding;
            cellWidth = (w - padding) / columns;
        }
        // Any height set earlier through setCellHeight is replaced here.
        cellHeight = cellWidth + cellExtraHeight;

        notifyDataSetChanged();
    }

    /**
     * Unlike the other setters, this neither recomputes metrics nor notifies observers, so rows
     * already shown keep their height until they are next bound, and the next metric change
     * overwrites it.
     */
    public void setCellHeight(final int cellHeight) {
        this.cellHeight = cellHeight;
    }

    /**
     * The adapter must not be null, since it is registered unconditionally; the observer is
     * removed from the previous source first, so old sources stop triggering refreshes.
     */
    public void setSourceAdapter(final Adapter adapter) {
        if (source != null) {
            source.unregisterDataSetObserver(dataSetObserver);
        }
        source = adapter;
        source.registerDataSetObserver(dataSetObserver);

        notifyDataSetChanged();
    }

    /**
     * Row count is the ceiling of items divided by columns: 7 items in 3 columns give 2 full rows
     * plus 1 partial, so 3.
     */
    public int getCount() {
        if (source == null) {
            return 0;
        } else {
            final int count = source.getCount();
            int result = count / columns;
            if (count % columns != 0) {
                result++;
            }
            return result;
        }
    }

    /**
     * A row has no single backing item, so null is returned and the row position doubles as its
     * id.
     */
    public Object getItem(final int position) {
        return null;
    }

    public long getItemId(final int position) {
        return position;
    }

    /**
     * Final, so subclasses customise rows through createRow and updateCellLayoutParams instead.
     */
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final ViewGroup container;
        if (convertView == null) {
            // Row padding depends on whether the row is first or last, and is set again when the
            // row is reused.
            container = createRow(position, getCount());
        } else {
            // Reused rows must be LinearLayouts, so an override of createRow has to return one;
            // only the top and bottom padding are recalculated, because which edge a row sits on
            // depends on its position.
            container = (LinearLayout) convertView;
            // The first row gets the top edge and the last row the bottom edge. Inner rows use
            // halfPaddingEnd above and halfPaddingStart below, so two adjacent rows are separated
            // by exactly itemsPadding.
            final int top = position == 0 ? topEdgePadding : halfPaddingEnd;
            final int bottom = position == getCount() - 1 ? bottomEdgePadding : halfPaddingStart;
            container.setPadding(container.getPaddingLeft(), top, container.getPaddingRight(), bottom);
            final ViewGroup.LayoutParams rowLp = container.getLayoutParams();
            // Row height is the cell height plus the row's own vertical padding, so edge rows can
            // be taller than inner ones.
            rowLp.height = cellHeight + top + bottom;
            container.setLayoutParams(rowLp);
        }

        for (int i = 0; i < columns; i++) {
            // Row-major mapping: in a 3-column grid, row 2, column 1 reads source item 7.
            final int positionInSource = position * columns + i;
            final View o = container.getChildAt(i);

            View view;
            // A missing child means a newly created row, which getView then fills slot by slot.
            int oldType = o == null ? NULL : (Integer) ViewTags.getTag(o, R.id.type);
            int type;
            // Slots past the source's last item get a blank stub, so the final row keeps the same
            // cell geometry; an existing stub is reused unchanged.
            if (positionInSource >= source.getCount()) {
                type = STUB;
                view = oldType == STUB ? o : new View(context);
            } else {
                type = ITEM;
                // Only a previous item view is offered to the source for recycling, never a stub;
                // the parent passed is null.
                view = source.getView(positionInSource, oldType == ITEM ? o : null, null);
            }
            ViewTags.setTag(view, R.id.type, type);
            // Layout params are rebuilt on every bind, so a change in cell size also reaches
            // reused views.
            updateCellLayoutParams(view, i, columns);

            // New slot: insert at i. Different view returned: replace the child at i. Same view
            // returned: leave the row untouched.
            if (oldType == NULL) {
                container.addView(view, i);
            } else if (view != o) {
                container.removeViewAt(i);
                container.addView(view, i);
            }
        }

        return container;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * With a single row, count - 1 is 0, so that row gets both the top and the bottom edge
     * padding.
     */
    protected ViewGroup createRow(final int rowIndex, final int count) {
        final LinearLayout container;
        container = new LinearLayout(getContext());
        final int top = rowIndex == 0 ? topEdgePadding : halfPaddingEnd;
        final int bottom = rowIndex == count - 1 ? bottomEdgePadding : halfPaddingStart;
        container.setPadding(leftEdgePadding, top, rightEdgePadding, bottom);
        // The row fills the list's width, and its height includes its own vertical padding.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                cellHeight + top + bottom);
        container.setLayoutParams(lp);
        return container;
    }

    protected void updateCellLayoutParams(final View view, final int cellIndex, final int rowSize) {
        // The outer cells get no outer margin because the row's left and right padding supply the
        // edges. Between cells, the left cell's halfPaddingStart plus the right cell's
        // halfPaddingEnd add up to itemsPadding, matching the gaps reserved by the auto-width
        // calculation.
        final int l = cellIndex == 0 ? 0 : halfPaddingEnd;
        final int r = cellIndex == rowSize - 1 ? 0 : halfPaddingStart;
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, cellHeight);
        lp.setMargins(l, 0, r, 0);
        view.setLayoutParams(lp);
    }
}
