/*
 * Per-picture grid cell that loads its thumbnail while a view is attached and shows it in the
 * cell's image view. While views are attached the bitmap is held strongly in photoBitmap;
 * otherwise only a SoftReference keeps it, so memory pressure can drop it. The next attach then
 * reloads it through GetThumbnailTask, normally from the file cache. A new task starts only when
 * none is pending, and detaching the last view abandons the pending one. Taps on the image pass
 * the picture to the click listener.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

public class ItemAdapter extends ListItemAdapter
{
    private final HttpClient httpClient;
    private final InstagramPicture photo;
    private GetThumbnailTask getThumbnailTask;
    private Bitmap photoBitmap;
    private SoftReference<Bitmap> cachedPhotoReference;
    private OnItemClickListener onItemClickListener;

    private final CallbackAsyncTask.Callback<Bitmap> callback = new CallbackAsyncTask.Callback<Bitmap>()
    {
        @Override
        public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable exception)
        {
            // Cleared first, so a later attach can start a new load even if this one failed.
            getThumbnailTask = null;
            if (exception == null)
            {
                // The soft reference outlives detaching, while the strong field keeps the bitmap
                // alive until the last view detaches.
                cachedPhotoReference = new SoftReference<Bitmap>(result);
                photoBitmap = result;
                updateViews();
            }
            else
            {
                Log.e(exception);
            }
        }
    };
    private final View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (onItemClickListener != null)
            {
                onItemClickListener.onItemClick(photo);
            }
        }
    };

    public interface OnItemClickListener
    {
        void onItemClick(InstagramPicture photo);
    }

    public ItemAdapter(HttpClient httpClient, InstagramPicture photo)
    {
        this.httpClient = httpClient;
        this.photo = photo;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public InstagramPicture getPhoto()
    {
        return photo;
    }


    public Bitmap getPhotoBitmap()
    {
        // Null when no load has finished yet or the soft reference has been cleared.
        return cachedPhotoReference != null? cachedPhotoReference.get(): null;
    }

    @Override
    protected void onViewUpdate(View view)
    {
        ViewHolder viewHolder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
        ImageView imageView = viewHolder.imageView;
        Bitmap photo = getPhotoBitmap();
        if (photo != null)
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(photo);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the cell's size while the thumbnail is loading.
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onViewAttached(View view)
    {

        ViewHolder viewHolder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
        // Views are recycled, so the holder is built once per view and kept in its tag.
        if (viewHolder == null)
        {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }

        // Restores the strong reference from the soft one. A load starts only if the bitmap is
        // gone and no task is pending.
        photoBitmap = cachedPhotoReference != null? cachedPhotoReference.get(): null;
        if (photoBitmap == null && getThumbnailTask == null)
        {
            getThumbnailTask = new GetThumbnailTask(httpClient, photo.thumbnail, photo.id);
            getThumbnailTask.execute(callback);
        }
        // Set on every attach, because a recycled view may still carry the listener of a different
        // item.
        viewHolder.imageView.setOnClickListener(onClickListener);
    }

    @Override
    protected void onLastViewDeattached()
    {
        // Drops the strong reference, leaving the bitmap reachable only through the soft one.
        photoBitmap = null;
        if (getThumbnailTask != null)
        {
            getThumbnailTask.abandon();
            getThumbnailTask = null;
        }
    }

    private class ViewHolder
    {
        public final ImageView imageView;

        public ViewHolder(View view)
        {
            // The ImageView is nested inside the "image" container, under the shadow_content id.
            this.imageView = (ImageView)view.findViewById(R.id.image)
                    .findViewById(R.id.shadow_content);
        }
    }
}
