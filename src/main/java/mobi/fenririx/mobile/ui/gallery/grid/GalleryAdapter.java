/*
 * Turns the device's MediaStore image list into grid cells for a photo picker. updateAdapters
 * queries every external image, newest first, and keeps one Item per image whose file still
 * exists. getView binds each cell to an ItemAdapter kept in the view's tag, and the ItemAdapters
 * share one PictureLoader. A cell click comes back through the proxy listener, which either
 * toggles that item's selection or, outside select mode, hands the image id and its loaded picture
 * to the caller's listener. TimelineAdapter reads this adapter's count, times and views to lay
 * images out by day.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.gallery.OnItemClickListener;
import mobi.fenririx.mobile.ui.gallery.SelectModeAdapter;

public final class GalleryAdapter extends BaseAdapter implements SelectModeAdapter
{
    /**
     * DATA gives the file path, which also serves as the picture key. _ID builds the content URI
     * that previews are decoded from. DATE_ADDED, in seconds, sets the order and the day grouping.
     */
    private static final String[] PROJECTION =
    {
            Images.Media.DATA,
            Images.Media._ID,
            Images.Media.ORIENTATION,
            Images.Media.DATE_ADDED,
            Images.Media.DESCRIPTION
    };

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final PictureLoader pictureLoader;
    private final int suggestedSize;

    /**
     * Positions in this list are the positions used by getView, getItemId and getItemTime. Each
     * updateAdapters call rebuilds it.
     */
    private final ArrayList<Item> items = new ArrayList<Item>();

    private boolean selectMode;

    private final OnItemClickListener onItemClickListener;
    /**
     * Turns a click on a cell into a click on a gallery item. The position stored by getView maps
     * the ItemAdapter back to its entry in items.
     */
    private final ItemAdapter.OnViewClickListener onItemClickListenerProxy = new ItemAdapter.OnViewClickListener()
    {
        @Override
        public void onClick(ItemAdapter adapter)
        {
            if (GalleryAdapter.this.selectMode)
            {
                Item item = items.get(adapter.getPosition());
                item.selected = !item.selected;
                adapter.setSelected(item.selected);
            }
            else
            {
                // The picture is looked up by file path, the same key ItemAdapter uses when it
                // requests the load.
                Bitmap picture = pictureLoader.getPicture(adapter.getPhotoFileName());
                onItemClickListener.onItemClick(adapter.getImageId(), picture);
            }
        }
    };

    public GalleryAdapter(Activity context, OnItemClickListener onItemClickListener)
    {
        this.context = context;
        this.onItemClickListener = onItemClickListener;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the same cell size as TimelineAdapter, so each Item's preview is decoded at the
        // size of a grid cell.
        this.suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);

        pictureLoader = new PictureLoader(context, 8, 2);
        PictureLoader.clearDefaultCache(context);

        layoutInflater = LayoutInflater.from(context);

        // The list is loaded as soon as the adapter is built, by a query on the calling thread.
        updateAdapters();
    }

    public void updateAdapters()
    {
        // Clearing first lets repeated calls replace the list instead of adding to it.
        items.clear();

        // Sorting by DATE_ADDED DESC puts the newest images first, and TimelineAdapter relies on
        // that order to group consecutive items by day.
        Cursor cursor = context.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, Images.Media.DATE_ADDED + " DESC");

        // With a null cursor the list stays empty, but observers are still notified below.
        if (cursor != null)
        {
            int dataColumnIndex = cursor.getColumnIndex(Images.Media.DATA);
            int idColumnIndex = cursor.getColumnIndex(Images.Media._ID);
            int orientationColumnIndex = cursor.getColumnIndex(Images.Media.ORIENTATION);
            int dateColumnIndex = cursor.getColumnIndex(Images.Media.DATE_ADDED);

            if (cursor.moveToFirst()) {
                do
                {
                    String imageFileName = cursor.getString(dataColumnIndex);
                    long id = cursor.getLong(idColumnIndex);
                    int orientation;
                    // A null orientation or date becomes 0. A date of 0 is grouped under the epoch
                    // day by TimelineAdapter.
                    if (cursor.isNull(orientationColumnIndex))
                    {
                        orientation = 0;
                    }
                    else
                    {
                        orientation = cursor.getInt(orientationColumnIndex);
                    }
                    long date;
                    if (cursor.isNull(dateColumnIndex))
                    {
                        date = 0;
                    }
                    else
                    {
                        date = cursor.getLong(dateColumnIndex);
                    }
                    // Rows whose file is gone are skipped, so getCount can be lower than the
                    // cursor's row count.
                    File file = new File(imageFileName);
                    if (file.exists())
                    {
                        Item item = new Item(context, imageFileName, id, orientation, date, suggestedSize);
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        items.trimToSize();

        // Notifying here triggers TimelineAdapter's observer, which rebuilds its rows.
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the file path, not the Item.
        return items.get(i).imageFileName;
    }

    @Override
    public long getItemId(int i) {
        return items.get(i).imageId;
    }

    public long getItemTime(int i) {
        // The value is in seconds, as read from DATE_ADDED, or 0 when it was null.
        return items.get(i).imageCreateTime;
    }

    @Override
    public void setSelectMode(boolean select) {
        // Only notifies when the mode actually changes, so repeated calls with the same value do
        // not redraw the grid.
        if (selectMode != select)
        {
            selectMode = select;
            notifyDataSetChanged();
        }
    }

    @Override
    public List<Long> getSelectedItemsIds()
    {
        // Ids come back in list order, that is, newest first.
        ArrayList<Long> result = new ArrayList<Long>();
        for (Item item : items)
        {
            if (item.selected)
            {
                result.add(item.imageId);
            }
        }
        return result;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ItemAdapter adapter;
        View view;

        // A new view gets its ItemAdapter stored under R.id.adapterSocket, and a recycled view
        // gets its ItemAdapter back from that tag. Every view handed out here carries the tag.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.gallery_photo_item, parent, false);
            adapter = new ItemAdapter(view, pictureLoader, onItemClickListenerProxy);
            ViewTags.setTag(view, R.id.adapterSocket, adapter);
        } else {
            view = convertView;
            adapter = (ItemAdapter) ViewTags.getTag(view, R.id.adapterSocket);
        }

        Item item = items.get(i);
        adapter.setImage(item.imageId, item.imageFileName, item.loadPictureCallable);
        adapter.setSelected(item.selected);
        adapter.setSelectMode(selectMode);
        // The position is stored last so that the click proxy can find this cell's Item.
        adapter.setPosition(i);

        return view;
    }
}
