/*
 * Turns GalleryAdapter's flat, newest-first list into list rows grouped by local day. Each new day
 * gets a date label row, followed by rows of up to three photo cells. buildRows computes the row
 * plan from the source's count and times, and a registered observer reruns it whenever the source
 * changes. getView builds a label or a photo row. Photo cells come from the source's own getView,
 * so cell binding stays in GalleryAdapter, while this class handles row layout, spacing and blank
 * filler cells.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.common.widgets.TextViewShadowDips;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;

public class TimelineAdapter extends BaseAdapter
{

    private static final float PADDING_DIPS = 1f;
    /**
     * NULL marks label rows and also "no cell yet" inside fillRow. ITEM marks photo rows and photo
     * cells. STUB marks only blank filler cells, never a row.
     */
    private static final int NULL = 0;
    private static final int ITEM = 1;
    private static final int STUB = 2;

    private final int columns = 3;
    private final Context context;
    private final int cellSize;
    private final int padding;
    private final int halfPadding;
    /**
     * Rebuilt from scratch by buildRows. It stays empty until setSourceAdapter is called.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    private GalleryAdapter source;

    /**
     * Any change or invalidation in the source rebuilds the rows before this adapter notifies its
     * own observers.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            buildRows();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            buildRows();
            notifyDataSetInvalidated();
        }

    };

    public TimelineAdapter(Context context)
    {
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // The cast truncates. At density 2, padding is 2 and halfPadding is 1. At density 1.5,
        // padding is 1 and halfPadding is 0.
        padding = (int) (PADDING_DIPS * density);
        halfPadding = padding / 2;
        cellSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
    }

    /**
     * The adapter must not be null. The previous source is unregistered so that its changes no
     * longer rebuild these rows.
     */
    public void setSourceAdapter(GalleryAdapter adapter)
    {
        if (source != null)
        {
            source.unregisterDataSetObserver(dataSetObserver);
        }
        source = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        return rows.get(position).type;
    }

    @Override
    public int getViewTypeCount()
    {
        // The two view types are NULL (0) for labels and ITEM (1) for photo rows, which are the
        // only row types buildRows creates.
        return 2;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Rows have no stable identity, so the position is the id.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        int type = getItemViewType(position);
        if (type == NULL)
        {
            view = getLabelView(convertView, position);
        }
        else if (type == ITEM)
        {
            view = getPhotosView(convertView, position);
        }
        else
        {
            // buildRows creates only NULL and ITEM rows, so this branch is not reached by rows it
            // builds.
            AssertDebug.fail();
        }
        return view;
    }

    private View getLabelView(View oldView, int position)
    {
        TextViewShadowDips textView;

        if (oldView == null)
        {
            // Styling is applied only when the view is created. A recycled label keeps its styling
            // and only its text changes.
            textView = new TextViewShadowDips(getContext());
            textView.setTextColor(0xFF797979);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setShadowLayerDips(0.67f, 0, 0.67f, Color.WHITE);
            float density = context.getResources().getDisplayMetrics().density;
            int paddingLeft = (int) (6.67f * density);
            int paddingTop = (int) (12 * density);
            int paddingBottom = (int) (2 * density);
            textView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
        }
        else
        {
            textView = (TextViewShadowDips) oldView;
        }

        textView.setText(this.rows.get(position).timeLabel);
        return textView;
    }

    private View getPhotosView(View convertView, int position)
    {
        ViewGroup row;
        if (convertView == null)
        {
            row = createRow(position);
        }
        else
        {
            // A recycled view here is always a row made by createRow, because the list recycles
            // only within the same view type.
            row = (LinearLayout) convertView;
        }
        fillRow(row, position);
        return row;
    }

    protected Context getContext()
    {
        return context;
    }

    private void buildRows()
    {
        rows.clear();
        // For item times that are not negative, the day index is at least 0 and so differs from
        // -1, which means the list opens with a label row.
        long lastDay = -1;
        Row currentRow = null;
        int cellnum = -1;
        for (int i = 0; i < source.getCount(); i++)
        {
            // Source times are seconds, so they are scaled to milliseconds; the day index is
            // based on the local time zone, so it matches the day shown in the label.
            Date currentItemDate = new Date(source.getItemTime(i) * 1000);
            // For example, 1,700,000,000 s is 1,700,000,000,000 ms, which gives day 19675 at
            // offset 0. With a +3 h offset, 10,800,000 ms are added and the result is day 19676,
            // so the late-evening UTC time falls on the next local day.
            long currentItemDay = (currentItemDate.getTime()
                    + TimeZone.getDefault().getOffset(currentItemDate.getTime())) / (1000 * 60 * 60 * 24);
            if (currentItemDay != lastDay)
            {
                lastDay = currentItemDay;
                // A new day closes any partly filled photo row, so every day starts on a fresh
                // row.
                currentRow = null;
                Row row = new Row(NULL);
                // The label uses the date of the first item met for that day, which is the newest
                // one because the source is sorted newest first.
                CharSequence date = DateFormat.format("MMM dd, yyyy", currentItemDate);
                row.timeLabel = date;
                rows.add(row);
            }
            if (currentRow == null)
            {
                currentRow = new Row(ITEM);
                rows.add(currentRow);
                cellnum = 0;
            }
            else
            {
                cellnum++;
            }

            // For example, four items on one day followed by one on the next give these rows:
            // label, [0,1,2], [3,-,-], label, [4,-,-]. A "-" cell keeps a null index.
            currentRow.pictureIndeces[cellnum] = i;
            // A third picture fills the row, so the next item opens a new row.
            if (cellnum == 2)
            {
                currentRow = null;
                cellnum = -1;
            }

        }
    }

    private void fillRow(ViewGroup viewGroup, int rownum)
    {
        Row row = rows.get(rownum);
        AssertDebug.isTrue(row.type == ITEM);
        for (int cellnum = 0; cellnum < columns; cellnum++)
        {
            Integer pictureIndex = row.pictureIndeces[cellnum];
            View oldCellView = viewGroup.getChildAt(cellnum);
            // Cells from earlier fills carry their type under R.id.type. A missing child counts as
            // NULL.
            int oldType = oldCellView == null ? NULL : (Integer) ViewTags.getTag(oldCellView, R.id.type);
            View cellView;
            int type;
            if (pictureIndex != null)
            {
                if (oldType == ITEM)
                {
                    // Passing the old cell as the convertView lets GalleryAdapter rebind that same
                    // view, so the child does not need replacing below.
                    cellView = source.getView(pictureIndex, oldCellView, null);
                }
                else
                {
                    cellView = source.getView(pictureIndex, null, null);
                }
                ViewTags.setTag(cellView, R.id.type, ITEM);
                type = ITEM;
                cellView.setVisibility(View.VISIBLE);
            }
            else if (oldType == STUB)
            {
                cellView = oldCellView;
                ViewTags.setTag(cellView, R.id.type, STUB);
                type = STUB;
            }
            else if (oldType == ITEM)
            {
                cellView = oldCellView;
                ViewTags.setTag(cellView, R.id.type, ITEM);
                type = ITEM;
                // INVISIBLE keeps the cell's space, so the remaining cells stay in their columns.
                cellView.setVisibility(View.INVISIBLE);
            }
            else
            {
                // A blank filler view takes the empty column's place.
                cellView = new View(context);
                ViewTags.setTag(cellView, R.id.type, STUB);
                type = STUB;
            }
            // Layout params are set only on views that are new or that changed type. A reused cell
            // keeps the params it already has.
            if ((oldType == NULL) || (type != oldType))
            {
                onCellCreated(cellView);
            }
            if (oldType == NULL)
            {
                // On a row's first fill, the children are added in order at indexes 0, 1 and 2.
                viewGroup.addView(cellView, cellnum);
            }
            else if (oldType != type)
            {
                viewGroup.removeViewAt(cellnum);
                viewGroup.addView(cellView, cellnum);
            }

        }
    }

    protected ViewGroup createRow(int position)
    {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setPadding(halfPadding, 0, halfPadding, 0);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                cellSize + padding);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    protected void onCellCreated(View cell)
    {
        // Cells are squares of cellSize, with halfPadding on every side, centered vertically in
        // the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        params.setMargins(halfPadding, halfPadding, halfPadding, halfPadding);
        params.gravity = Gravity.CENTER_VERTICAL;
        cell.setLayoutParams(params);
    }
}
