/*
 * Grid data source that wraps each loaded picture in its own item adapter, giving each one the
 * shared HTTP client and the current click listener. Count, item and per-cell adapter lookups all
 * index into that one list by position.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.PhotosGridAdapter;

class GridViewAdapter extends PhotosGridAdapter
{
    private final ArrayList<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
    private final HttpClient httpClient;
    private ItemAdapter.OnItemClickListener onItemClickListener;

    public GridViewAdapter(Context context, HttpClient httpClient)
    {
        super(context);
        this.httpClient = httpClient;
    }

    /**
     * Only adapters created after this call get the new listener; items added earlier keep the
     * listener that was set when they were added.
     */
    public void setOnItemClickListener(ItemAdapter.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public void addData(List<InstagramPicture> photos)
    {
        for (InstagramPicture photo: photos)
        {
            ItemAdapter adapter = new ItemAdapter(httpClient, photo);
            adapter.setOnItemClickListener(onItemClickListener);
            adapters.add(adapter);
            // Sends one change notification per added picture, so an empty list adds nothing and
            // sends none.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return adapters.size();
    }

    @Override
    public Object getItem(int position)
    {
        return adapters.get(position).getPhoto();
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids restart from zero after clear.
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position)
    {
        return adapters.get(position);
    }

    public void clear()
    {
        adapters.clear();
        notifyDataSetChanged();
    }
}
