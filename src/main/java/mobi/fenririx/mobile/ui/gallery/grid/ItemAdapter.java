/*
 * Drives one grid cell: the image, the placeholder shown until the picture arrives, the checkbox,
 * and click forwarding. setImage switches the cell to a new file path. It shows a cached picture
 * at once, or shows the placeholder and asks the shared PictureLoader to load the picture. The
 * listener registered with that loader accepts only results whose key matches the path the cell
 * currently shows. When a result arrives, the placeholder fades out and the image fades in.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;

final class ItemAdapter
{
    public final View view;
    public final View checkBox;
    public final ImageView imageView;
    private final View placeholderView;

    private final PictureLoader pictureLoader;
    private final PictureLoader.OnPictureLoadedListener pictureLoadedListener;

    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;

    private final OnViewClickListener onViewClickListener;

    /**
     * The key of the picture currently bound to this cell. It is null until the first setImage
     * call.
     */
    private String imageFileName;
    private long imageId;
    private int position;
    private boolean selectMode;
    private boolean selected;

    public interface OnViewClickListener
    {
        void onClick(ItemAdapter adapter);
    }

    public ItemAdapter(View view, PictureLoader pictureLoader, final OnViewClickListener onViewClickListener)
    {
        this.view = view;
        this.pictureLoader = pictureLoader;
        this.onViewClickListener = onViewClickListener;

        this.pictureLoadedListener = new PictureLoader.OnPictureLoadedListener()
        {
            @Override
            public void onPictureLoaded(String key, Bitmap picture)
            {
                // Results for other keys are ignored, so a load that finishes after the cell was
                // recycled to another image cannot overwrite it.
                if (key.equals(imageFileName))
                {
                    setImageBitmap(picture, true);
                }
            }
        };

        // Each ItemAdapter registers its own listener once, when it is constructed.
        pictureLoader.addOnPictureLoadedListener(pictureLoadedListener);

        imageView = (ImageView) view.findViewById(R.id.shadow_content);
        placeholderView = view.findViewById(R.id.image_placeholder);
        checkBox = view.findViewById(R.id.checkBox);

        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onViewClickListener.onClick(ItemAdapter.this);
            }
        });

        // Both fades last 160 ms, so the placeholder fades out while the image fades in.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(160);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The placeholder is hidden only once its fade-out has finished.
                placeholderView.setVisibility(View.GONE);
            }
        });
        fadeOutAnimation.setDuration(160);
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String getPhotoFileName()
    {
        return imageFileName;
    }

    public long getImageId()
    {
        return imageId;
    }

    public void setSelectMode(boolean selectMode)
    {
        // Changes only on a real switch of mode. Leaving select mode clears the selected state, so
        // the checkbox is unchecked when it next appears.
        if (this.selectMode != selectMode)
        {
            this.selectMode = selectMode;
            if (!selectMode)
            {
                selected = false;
            }
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            checkBox.setSelected(selected);
        }
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
        checkBox.setSelected(selected);
    }

    public void setImage(long imageId, String imageFileName, Callable<Bitmap> loadImageCallable)
    {
        // Binding the same path again does nothing, which avoids reloading the picture or
        // flickering. The first call always proceeds because the field starts as null.
        if (!imageFileName.equals(this.imageFileName))
        {
            // The pending request for the previous path is cancelled before the key changes.
            pictureLoader.cancelRequest(this.imageFileName);
            this.imageFileName = imageFileName;
            this.imageId = imageId;
            Bitmap cachedPicture = pictureLoader.getPicture(imageFileName);
            if (cachedPicture != null)
            {
                // A cached picture is shown without animation.
                setImageBitmap(cachedPicture, false);
            }
            else
            {
                setImageBitmap(null, false);
                pictureLoader.requestPhoto(imageFileName, loadImageCallable);
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    private void setImageBitmap(Bitmap bitmap, boolean animate)
    {
        // A null bitmap shows the placeholder and cancels any fade-out running on it.
        if (bitmap == null)
        {
            placeholderView.clearAnimation();
            placeholderView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (animate)
            {
                placeholderView.startAnimation(fadeOutAnimation);
            }
            else
            {
                placeholderView.setVisibility(View.GONE);
            }
        }
        imageView.setImageBitmap(bitmap);
        if (animate) {
            imageView.startAnimation(fadeInAnimation);
        } else {
            imageView.clearAnimation();
        }
    }

}
