/*
 * Binds one gallery card to a full-size image view, loading its photo through the shared
 * PictureLoader under a key that is the card's cache file path. onViewUpdate shows the cached
 * bitmap, or clears the view and requests a load; when the loader reports that same key, the
 * listener flags a fade-in and calls updateViews. As a result a freshly loaded photo fades in
 * once, while a photo already cached appears at once. The pending request is cancelled when the
 * last view detaches.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

final class ItemAdapter extends ListItemAdapter {
    private boolean animationNeeded;
    private final PictureLoader pictureLoader;
    private final BCCard card;
    private final String imageFileName;
    private final LoadPictureCallable loadPictureCallable;

    public ItemAdapter(Context context, PictureLoader pictureLoader, BCCard card, int suggestedMaxWidth,
            int suggestedMaxHeight) {
        this.pictureLoader = pictureLoader;
        this.card = card;
        // The file path doubles as the picture key, so the request, the cache lookup and the
        // listener match all depend on it staying the same.
        imageFileName = FileDir.cache() + "/conversation/gallery/" + card.id + ".jpg";
        // Built once and reused for every request of this card's photo.
        loadPictureCallable = new LoadPictureCallable(AppImpl.from(context).httpClient(), card.photo,
                imageFileName, suggestedMaxWidth, suggestedMaxHeight);
        pictureLoader.addOnPictureLoadedListener(new PictureLoader.OnPictureLoadedListener() {
            @Override
            public void onPictureLoaded(String pictureName, Bitmap bitmap) {
                if (pictureName.equals(imageFileName)) {
                    // Set before updateViews so that the following onViewUpdate runs the fade; it
                    // is cleared there after one use.
                    animationNeeded = true;
                    updateViews();
                }
            }
        });
    }

    public BCCard getCard() {
        return card;
    }

    public String getPhotoFileName() {
        return imageFileName;
    }

    @Override
    protected void onLastViewDeattached() {
        pictureLoader.cancelRequest(imageFileName);
    }

    @Override
    protected void onViewUpdate(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }

        final ImageView imageView = viewHolder.imageView;
        final Bitmap bitmap = pictureLoader.getPicture(imageFileName);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (animationNeeded) {
                // Fades the image from fully transparent to opaque over 250 ms.
                final AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(250);
                imageView.startAnimation(animation);
                animationNeeded = false;
            } else {
                // Stops any fade still running from an earlier bitmap on a reused view.
                imageView.clearAnimation();
            }
        } else {
            // Clearing first keeps a reused view from showing the previous card's photo while this
            // card's photo loads.
            imageView.setImageBitmap(null);
            imageView.clearAnimation();
            pictureLoader.requestPhoto(imageFileName, loadPictureCallable);
        }
    }

    private class ViewHolder {
        public final ImageView imageView;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.zoomable_image);
        }
    }
}
