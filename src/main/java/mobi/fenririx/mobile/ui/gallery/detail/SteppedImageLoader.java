/*
 * Shows an image in two steps: a small preview whose longest side is 200 px, then a screen-sized
 * version, cross-faded in. Both bitmaps live in the shared PictureLoader under the URI string plus
 * "_small" or "_full". updateView reads both keys and requests whichever is missing, small before
 * full. Each loaded picture reaches the listener, which re-runs updateView only for this loader's
 * current keys, so the chain moves from small to full. setData retargets the loader when the URI
 * changes.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.ImageView;

import mobi.fenririx.mobile.ui.common.PictureLoader;

public class SteppedImageLoader {
    
    /**
     * Cross-fade length in milliseconds.
     */
    private static final int ANIMATION_DURATION = 150;
    private static final int SMALL_IMAGE_MAX_SIZE = 200;

    private final Context context;
    private final ImageView imageView;
    private final PictureLoader pictureLoader;
    private final int suggestedMaxWidth;
    private final int suggestedMaxHeight;
    private final int smallImageWidth;
    private final int smallImageHeight;
    
    private Uri imageUri;
    private boolean isBlocking;
    private String imageUriStringFull;
    private String imageUriStringSmall;
    
    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String pictureId, Bitmap picture) {
            if (pictureId.equals(imageUriStringSmall) || pictureId.equals(imageUriStringFull)) {
                updateView();
            }
        }
    };

    public SteppedImageLoader(Context context, ImageView imageView, PictureLoader pictureLoader, int suggestedMaxWidth,
            int suggestedMaxHeight) {
        this.context = context;
        this.imageView = imageView;
        this.pictureLoader = pictureLoader;
        this.suggestedMaxWidth = suggestedMaxWidth;
        this.suggestedMaxHeight = suggestedMaxHeight;
        
        // Keeps the screen's aspect ratio with 200 on the longer side. Example: 1080x1920 gives
        // height 200 and width round(200*1080/1920) = round(112.5) = 113.
        if (suggestedMaxWidth >= suggestedMaxHeight) {
            smallImageWidth = SMALL_IMAGE_MAX_SIZE;
            smallImageHeight = Math.round(SMALL_IMAGE_MAX_SIZE * 1f * suggestedMaxHeight / suggestedMaxWidth);
        } else {
            smallImageHeight = SMALL_IMAGE_MAX_SIZE;
            smallImageWidth = Math.round(SMALL_IMAGE_MAX_SIZE * 1f * suggestedMaxWidth / suggestedMaxHeight);
        }
        
        // Every loaded picture in the shared loader reaches this listener; the key check in it
        // filters out other pages.
        pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    }
    
    public void setData(Uri uri, boolean isBlocking) {
        this.isBlocking = isBlocking;
        // Same URI: only the blocking flag changes and the shown image is kept, so rebinding a
        // recycled page does not flicker.
        if (imageUri == null || imageUri.equals(uri) == false) {
            imageUri = uri;
            
            // A null URI gives null keys.
            imageUriStringFull = uri != null ? uri.toString() + "_full" : null;
            imageUriStringSmall = uri != null ? uri.toString() + "_small" : null;
            
            pictureLoader.cancelRequest(imageUriStringFull);
            pictureLoader.cancelRequest(imageUriStringSmall);
            updateView();
        }
    }

    protected void updateView() {
        
        Bitmap imageFull = pictureLoader.getPicture(imageUriStringFull);
        Bitmap imageSmall = pictureLoader.getPicture(imageUriStringSmall);
        
        if (imageFull != null) {
            // With both bitmaps cached, the full one fades in over the small one.
            if (imageSmall != null) {
                BitmapDrawable drawablSmall = new BitmapDrawable(imageSmall);
                BitmapDrawable drawablFull = new BitmapDrawable(imageFull);
                Drawable[] layers = { drawablSmall , drawablFull };
                TransitionDrawable transitionDrawable = new TransitionDrawable(layers); 
                
                imageView.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(ANIMATION_DURATION);
            
            } else {
                // Full without small, e.g. after the small one was dropped from the cache: shown
                // directly.
                imageView.setImageBitmap(imageFull);
            }
            
        } else {
            if (imageSmall != null) {
                imageView.setImageBitmap(imageSmall);
                
                // Second step: a screen-sized decode, also rough, whose arrival re-runs updateView
                // through the listener.
                LoadPreviewCallable loadPictureCallable = new LoadPreviewCallable(context, imageUri);
                loadPictureCallable.setScaleParameters(suggestedMaxWidth, suggestedMaxHeight, true);
                pictureLoader.requestPhoto(imageUriStringFull, loadPictureCallable);
            
            } else {
                // Clears whatever a recycled view showed before the small preview arrives.
                imageView.setImageBitmap(null);
                
                LoadPreviewCallable loadPictureCallable = new LoadPreviewCallable(context, imageUri);
                loadPictureCallable.setScaleParameters(smallImageWidth, smallImageHeight, true);
                
                // Only the page marked as first loads synchronously; all others load in the
                // background.
                if (isBlocking) {
                    pictureLoader.requestPhotoBlocking(imageUriStringSmall, loadPictureCallable);
                    
                } else {
                    pictureLoader.requestPhoto(imageUriStringSmall, loadPictureCallable);
                }
            }
        } 
    }
}
