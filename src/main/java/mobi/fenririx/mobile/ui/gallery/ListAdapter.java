/*
 * Supplies the rows for the gallery's list mode. It reads every image row from the MediaStore,
 * newest first, and keeps one ItemAdapter for each image file that still exists on disk. All item
 * adapters share one PictureLoader and one click listener. getView builds a square, centered row
 * only when it has no view to recycle, then plugs the position's ItemAdapter into the
 * AdapterSocket kept in that row's tag. Select mode is passed down to the item adapters, and
 * selected ids are collected from them.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.AdapterSocket;

final class ListAdapter extends BaseAdapter implements SelectModeAdapter {
    private final Context context;
    private final ArrayList<ItemAdapter> itemAdapters = new ArrayList<ItemAdapter>();
    private final PictureLoader pictureLoader;
    private final OnItemClickListener onItemClickListener;
    private final LayoutInflater layoutInflater;
    private final int suggestedMaxSize;
    private boolean selectMode;

    public ListAdapter(Context context, OnItemClickListener onItemClickListener) {
        // The application context is kept, while the display metrics and the inflater come from
        // the context that was passed in.
        this.context = context.getApplicationContext();
        this.onItemClickListener = onItemClickListener;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // The square edge is the screen width minus 6 dp per side: 720 px at density 2.0 gives 720
        // - (int)24.0 = 696 px, and getView centers it in a full-width row, leaving 6 dp on each
        // side.
        suggestedMaxSize = metrics.widthPixels - (int) (6.0f * 2 * density);

        pictureLoader = new PictureLoader(context, 8, 1);

        layoutInflater = LayoutInflater.from(context);

        // Fills the list at once, so the adapter already has items when it is set on a view.
        updateAdapters();
    }

    public void updateAdapters() {
        // The list is rebuilt from scratch and emptied first, so running this again after a media
        // change does not duplicate rows.
        itemAdapters.clear();

        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
        // date_added DESC puts the newest images first; a null cursor leaves the list empty.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "date_added DESC");
        if (cursor!=null) {
            int fileNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

            if (cursor.moveToFirst()) {
                do {
                    String file = cursor.getString(fileNameIndex);
                    long imageId = cursor.getLong(imageIdIndex);

                    // Get image orientation
                    int rotation = 0;
                    // A null orientation column means no rotation, so 0 is kept.
                    if (!cursor.isNull(orientationIndex)) {
                        rotation = cursor.getInt(orientationIndex);
                    }

                    File photo = new File(file);
                    // MediaStore rows can point to files that are gone; such rows get no item.
                    if (photo.exists()) {
                        ItemAdapter itemAdapter = new ItemAdapter(context, pictureLoader, file, imageId, rotation, onItemClickListener, suggestedMaxSize);
                        itemAdapters.add(itemAdapter);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // trimToSize drops spare capacity once the list is complete, and notifyDataSetChanged
        // makes the attached list rebind its rows.
        itemAdapters.trimToSize();
        notifyDataSetChanged();
    }

    public int getCount() {
        return itemAdapters.size();
    }

    @Override
    public Object getItem(int position) {
        // The item object is the image's file path, while getItemId returns its MediaStore id.
        return itemAdapters.get(position).getPhotoFileName();
    }

    @Override
    public long getItemId(int position) {
        return itemAdapters.get(position).getImageId();
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        // Only a real change is passed on to the item adapters.
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;

            for (ItemAdapter itemAdapter : itemAdapters) {
                itemAdapter.setSelectMode(selectMode);
            }
         }
    }

    @Override
    public List<Long> getSelectedItemsIds() {
        // Ids come back in list order, newest image first, and the list is empty when nothing is
        // selected.
        List<Long> result = new ArrayList<Long>();
        for (ItemAdapter itemAdapter : itemAdapters) {
            if (itemAdapter.isSelected()) {
                result.add(itemAdapter.getImageId());
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        AdapterSocket socket;
        // A recycled row keeps its layout, and the socket stored in its tag lets it take the item
        // for its new position.
        if (convertView==null) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View contentLayout = layoutInflater.inflate(R.layout.gallery_photo_item, null);
            contentLayout.setId(R.id.photoItem);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(suggestedMaxSize, suggestedMaxSize);
            // Adds 6 dp above and below, truncated to whole pixels: 12 px at density 2.0.
            layoutParams.topMargin = (int) (6.0f * context.getResources().getDisplayMetrics().density);
            layoutParams.bottomMargin = (int) (6.0f * context.getResources().getDisplayMetrics().density);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            layout.addView(contentLayout, layoutParams);

            itemView = layout;
            socket = new AdapterSocket(itemView);
            ViewTags.setTag(itemView, R.id.adapterSocket, socket);
        } else {
            itemView = convertView;
            socket = (AdapterSocket)ViewTags.getTag(convertView, R.id.adapterSocket);
        }

        ItemAdapter itemAdapter = itemAdapters.get(position);
        // Plugging the adapter changes which ItemAdapter drives this row, so a recycled view is
        // rebound to the item at position.
        socket.plugAdapter(itemAdapter);

        return itemView;
    }
}
