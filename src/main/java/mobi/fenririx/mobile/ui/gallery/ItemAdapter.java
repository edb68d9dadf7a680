/*
 * Binds one gallery photo to whatever row views the list base class attaches, loading its bitmap
 * through a shared PictureLoader and showing a select check box. The adapter listens for finished
 * loads of its own file and then fades the image in on the next update. Touches go through a
 * GestureDetector that turns single taps into a click or a selection toggle and double taps into a
 * double-tap callback, while long clicks report the image id. Selection state lives in the adapter
 * rather than the view, so it is re-applied whenever a recycled row is bound.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

final class ItemAdapter extends ListItemAdapter {
    private final Context context;
    private final PictureLoader pictureLoader;
    private final String imageFileName;
    private final long imageId;
    private final OnItemClickListener onItemClickListener;
    private final LoadPictureCallable loadPictureCallable;

    /**
     * Set when the loader reports this file and cleared after the next bound view starts its fade,
     * so only the first display after a load animates and later redraws from the cache do not.
     */
    private boolean animationNeeded;
    private boolean selectMode;
    /**
     * Only toggled while select mode is on; leaving select mode resets it to false.
     */
    private boolean selected;

    public ItemAdapter(Context context, PictureLoader pictureLoader, String imageFileName, long imageId, int rotation, OnItemClickListener onItemClickListener, int suggestedMaxSize) {
        this.context = context;
        this.pictureLoader = pictureLoader;
        this.imageFileName = imageFileName;
        this.imageId = imageId;
        this.onItemClickListener = onItemClickListener;
        this.loadPictureCallable = new LoadPictureCallable(imageFileName, rotation, suggestedMaxSize);
        // The listener field is already non-null here because instance field initializers run
        // before the constructor body.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    }

    /**
     * Caches the image and check box lookups for one row view; onViewUpdate stores it in the
     * view's tags, and the tap and select-mode loops read it back.
     */
    private class ViewHolder {
        public final ImageView imageView;
        public View checkBox;

        public ViewHolder(View root) {
            imageView = (ImageView)root.findViewById(R.id.shadow_content);
            checkBox = root.findViewById(R.id.checkBox);
        }
    }

    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is fed to the detector, and its result decides whether the view consumes
            // the event.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            onItemClickListener.onItemLongClick(imageId);
            return true;
        }
    };

    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In select mode a tap flips the selection and pushes it to the check box of every
            // attached view instead of opening the image.
            if (selectMode) {
                selected = !selected;
                for (View view : getViews()) {
                    ViewHolder holder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
                    holder.checkBox.setSelected(selected);
                }
            } else {
                Bitmap picture = pictureLoader.getPicture(getPhotoFileName());
                if (picture != null && !picture.isRecycled()) {
                    // The thumbnail edge is 50 dp in pixels: at density 2.0 that is round(100.0) =
                    // 100, giving a 100x100 RGB_565 bitmap.
                    int size = Math.round(50.0f * context.getResources().getDisplayMetrics().density);
                    Bitmap shrinkedPicture = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(shrinkedPicture);
                    Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                    // A null source rect draws the whole picture stretched into the square, so the
                    // aspect ratio is not kept.
                    canvas.drawBitmap(picture, null, canvasRect, null);

                    onItemClickListener.onItemClick(imageId, shrinkedPicture);
                } else {
                    // With no usable cached bitmap, whether missing or recycled, the click is
                    // still reported but without a thumbnail.
                    onItemClickListener.onItemClick(imageId, null);
                }
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Looks up the cached bitmap the same way a single tap does; a missing or recycled one
            // is reported as null.
            Bitmap picture = pictureLoader.getPicture(getPhotoFileName());

            if (picture != null && !picture.isRecycled()) {
                int size = Math.round(50.0f * context.getResources().getDisplayMetrics().density);
                Bitmap shrinkedPicture = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(shrinkedPicture);
                Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(picture, null, canvasRect, null);

                onItemClickListener.onItemDoubleTap(imageId, picture);
            } else {
                onItemClickListener.onItemDoubleTap(imageId, null);
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep receiving the gesture and later report
            // taps and double taps.
            return true;
        }
    };

    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String key, Bitmap bitmap) {
            // The loader can report other files too, so only a load of this item's file triggers
            // the fade and the view update.
            if (key.equals(imageFileName)) {
                animationNeeded = true;
                updateViews();
            }
        }
    };

    /**
     * Declared after onGestureListener because field initializers run in textual order; placed
     * above it, the detector would receive a null listener.
     */
    private final GestureDetector gestureDetector = new GestureDetector(onGestureListener);

    public void setSelectMode(boolean selectMode) {
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;

            // Unselect current item
            if (!selectMode) {
                selected = false;
            }

            // Hide or show select check boxes
            for (View view : getViews()) {
                ViewHolder holder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
                // INVISIBLE rather than GONE keeps the check box's space, so toggling select mode
                // does not shift the layout.
                int visibility = selectMode ? View.VISIBLE : View.INVISIBLE;
                holder.checkBox.setVisibility(visibility);
                holder.checkBox.setSelected(selected);
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public String getPhotoFileName() {
        return imageFileName;
    }

    public long getImageId() {
        return imageId;
    }

    @Override
    protected void onViewAttached(View view) {
        view.setOnTouchListener(onTouchListener);
        view.setOnLongClickListener(onLongClickListener);
    }

    @Override
    protected void onLastViewDeattached() {
        // Once no view shows this item any more, a pending load for its file is dropped;
        // onViewUpdate requests it again when a view is bound later.
        pictureLoader.cancelRequest(imageFileName);
    }

    @Override
    protected void onViewUpdate(View view) {
        /*
         * Get the views to update.
         */
        ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
        if (holder==null) {
            /*
             * Create the view holder and save it in view's tag.
             */
            holder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, holder);
        }
        ImageView imageView = holder.imageView;

        /*
         * Update view's data.
         */
        Bitmap image = pictureLoader.getPicture(imageFileName);
        // With a cached bitmap the image is shown and fades in only if a load just finished;
        // clearing the animation otherwise stops a leftover fade on a recycled view.
        if (image!=null) {
            imageView.setImageBitmap(image);

            if (animationNeeded) {
                Animation animation = new AlphaAnimation(0, 1);
                // Fades from fully transparent to opaque over 250 ms.
                animation.setDuration(250);
                imageView.startAnimation(animation);

                animationNeeded = false;
            } else {
                imageView.clearAnimation();
            }
        } else {
            // Blanks whatever the recycled view showed before requesting the file; when the load
            // finishes, onPictureLoadedListener sets animationNeeded and calls updateViews.
            imageView.setImageBitmap(null);
            imageView.clearAnimation();

            pictureLoader.requestPhoto(imageFileName, loadPictureCallable);
        }

        //
        // Checkbox
        //

        int visibility = selectMode ? View.VISIBLE: View.INVISIBLE;
        holder.checkBox.setVisibility(visibility);
        // Re-applied on every bind so a recycled view shows this item's select state and not the
        // previous item's.
        holder.checkBox.setSelected(selected);
    }
}
