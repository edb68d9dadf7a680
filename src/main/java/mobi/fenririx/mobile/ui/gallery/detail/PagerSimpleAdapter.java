/*
 * Backs the detail pager with a list of image URIs, one Item per URI. Each inflated page stores a
 * ViewWrapper in its tag; the wrapper owns a SteppedImageLoader bound to the page's
 * ZoomableImageView. All loaders share one PictureLoader and target the display size in pixels.
 * setData rebuilds every Item and notifies observers, so flags set by markItemAsFirstPage last
 * only until the next setData. Taps on an image go to the listener passed to the constructor.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.widgets.ZoomableImageView;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;

public final class PagerSimpleAdapter extends BaseAdapter {

    private final Context context;
    private final PictureLoader pictureLoader;
    private final LayoutInflater layoutInflater;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private final View.OnClickListener onItemClickListener;
    private final int suggestedMaxWidth;
    private final int suggestedMaxHeight;
    
    public PagerSimpleAdapter(Context context, View.OnClickListener onItemClickListener) {
        this.context = context.getApplicationContext();
        pictureLoader = new PictureLoader(context, 8, 3);
        layoutInflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        
        // Screen size at construction becomes the target size for full-resolution loads.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        suggestedMaxWidth = dm.widthPixels;
        suggestedMaxHeight = dm.heightPixels;
    }
    
    public void setData(List<Uri> uris) {
        // A null list leaves the adapter empty.
        items.clear();
        
        if (uris != null) {
            for (Uri uri : uris) {
                Item item = new Item(uri);
                items.add(item);
            }
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Marks every item equal to the URI, not just the first; a null or missing URI marks nothing.
     */
    public void markItemAsFirstPage(Uri uri) {
        for (Item item : items) {
            if (item.uri.equals(uri)) {
                item.isBlocking = true;
            }
        }
    }
    
    /**
     * Returns a new list, so changing it does not affect the adapter.
     */
    public ArrayList<Uri> getData() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Item item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    /**
     * First matching position, or -1 when the URI is absent or null.
     */
    public int getImageIndex(Uri imageUri) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            Uri uri = items.get(i).uri;
            if (uri.equals(imageUri)) {
                result = i;
                break;
            }
        }
        return result;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Uri getItem(int position) {
        return items.get(position).uri;
    }

    @Override
    public long getItemId(int position) {
        // parseId reads the last path segment as a number, e.g. .../media/42 gives 42; a
        // non-numeric segment throws NumberFormatException.
        return ContentUris.parseId(items.get(position).uri);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewGroup view;
        ViewWrapper viewWrapper;
        
        // New views get a wrapper in their tag; recycled views reuse theirs, along with its
        // loader.
        if (convertView == null) {
            view = (ViewGroup) layoutInflater.inflate(R.layout.gallery_detail_photo_item, parent, false);
            ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.zoomable_image);
            imageView.setZoomInOnDoubleTap(true);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        
        } else {
            view = (ViewGroup) convertView;
            viewWrapper = (ViewWrapper) view.getTag();
        }
        
        // Rebinding always updates the blocking flag, but the loader reloads only when the URI
        // differs.
        viewWrapper.setData(items.get(position));
        
        return view;
    }
    
    /**
     * isBlocking makes the first small preview load synchronously.
     */
    private static class Item {
        public final Uri uri;
        public boolean isBlocking;
        public Item(Uri uri) {
            this.uri = uri;
        }
    }
    
    private class ViewWrapper {
        
        private final View view;
        private final SteppedImageLoader steppedImageLoader;
        
        /**
         * A null listener is tolerated, so taps are then ignored.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        };
        
        public ViewWrapper(View view) {
            this.view = view;
            ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.zoomable_image);
            imageView.setOnClickListener(onClickListener);
            // Each wrapper registers its own listener on the shared PictureLoader during
            // construction.
            steppedImageLoader = new SteppedImageLoader(context, imageView, pictureLoader, suggestedMaxWidth, suggestedMaxHeight);
        }
        
        public void setData(Item item) {
            steppedImageLoader.setData(item.uri, item.isBlocking);
        }
    }
}
