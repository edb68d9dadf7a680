/*
 * Shows an image centred over the activity's content as feedback. The view is created and added
 * with addContentView on the first show only and kept after that. Each call replays the popup
 * animation on it.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import mobi.fenririx.mobile.common.R;

public class Popup {

    private final Activity activity;
    private ImageView view;

    public Popup(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (view == null) {
            view = new ImageView(activity);
            view.setImageResource(R.drawable.id_shared);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            activity.addContentView(view, lp);
            // Left invisible so that it appears only while an animation runs on it, since
            // ViewGroup draws a non-visible child only while it has an animation.
            view.setVisibility(View.INVISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_animation);
        view.startAnimation(animation);
    }

}
