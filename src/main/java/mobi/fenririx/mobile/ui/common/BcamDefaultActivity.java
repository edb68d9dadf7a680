/*
 * Base activity that adds three shared behaviours: a fast rightward horizontal fling that acts as
 * Back, a PictureLoader created on demand and held only weakly, and an analytics session opened in
 * onStart and closed in onStop. onCreate converts the fling thresholds from dips to pixels and,
 * unless useRoundedCorners was cleared first, lays a foreground drawable over the content frame.
 * closingGestureListener only takes effect once a subclass feeds it touch events through a
 * GestureDetector; subclasses can override onClosingGesture to change what the gesture does. Back
 * and finishWithAnimation both play the same exit transition.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

import mobi.fenririx.common.Utils;
import mobi.fenririx.common.segment.SegmentedActivity;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;

public class BcamDefaultActivity extends SegmentedActivity implements PictureLoader.PictureLoaderProvider {

    /**
     * Thresholds in dips; onCreate scales them by screen density into the pixel fields below.
     */
    private static final int MIN_FLING_VELOCITY = 400; // dips
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips

    /**
     * Static, so every instance shares them and they hold the values from whichever instance last
     * ran onCreate; before any onCreate they are 0, and then any rightward fling qualifies.
     */
    private static int mMinimumVelocity;
    private static int mFlingDistance;

    /**
     * Held weakly so the loader can be garbage collected once no caller keeps a strong reference
     * to it.
     */
    private WeakReference<PictureLoader> pictureLoaderReference;

    protected boolean useRoundedCorners = true;

    /**
     * Stateful listener: onDown remembers the latest down event so onFling can fall back to it
     * when the detector passes a null start event.
     */
    protected final GestureDetector.OnGestureListener closingGestureListener = new GestureDetector.SimpleOnGestureListener() {
        protected MotionEvent lastDownEvent = null;

        public boolean onDown(MotionEvent ev) {
            lastDownEvent = ev;
            return true;
        }

        public boolean onFling(MotionEvent eDown, MotionEvent eUp, float velocityX, float velocityY) {
            final MotionEvent from = eDown == null ? lastDownEvent : eDown;
            final MotionEvent to = eUp;
            if (from != null && to != null) {
                final float dx = to.getX() - from.getX();
                final float dy = to.getY() - from.getY();
                // Closing needs both the velocity and the displacement to be mostly horizontal and
                // rightward, and past their thresholds. At density 2 the thresholds are 800 and 50
                // px: velocityX 900 with velocityY 300 and dx 60 with dy 10 closes, but dx 40 does
                // not.
                if (Math.abs(velocityX) > Math.abs(velocityY) && velocityX > mMinimumVelocity) {
                    if (Math.abs(dx) > Math.abs(dy) && dx > mFlingDistance) {
                        onClosingGesture();
                    }
                }
                // Returns true whenever both events are known, whether or not the gesture closed
                // the screen.
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * By default the closing gesture behaves exactly like pressing Back, including its exit
     * animation.
     */
    protected void onClosingGesture() {
        onBackPressed();
    }

    @Override
    public PictureLoader getPictureLoader() {
        // The existing loader is reused while something else still references it; after it has
        // been collected, a new one is built and cached weakly again.
        PictureLoader result = null;
        if (pictureLoaderReference != null) result = pictureLoaderReference.get();
        if (result == null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The thread count comes from Utils.threadCountForNetwork applied to the active
            // network info, which the platform returns as null when no network is connected.
            result = new PictureLoader(this, 16, Utils.threadCountForNetwork(cm.getActiveNetworkInfo()));
            pictureLoaderReference = new WeakReference<PictureLoader>(result);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session with the app's API key from AppImpl; onStop closes it, so
        // the calls stay paired for each started period.
        FlurryAgent.onStartSession(this, AppImpl.from(this).getFlurryApiKey());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition is set after the default Back handling finishes the activity,
        // matching Activities.finishActivity.
        overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }

    @Override
    protected void finishWithAnimation() {
        // Same finish-and-animate pairing as Back, for code paths that close the screen directly.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so a subclass must call hideRoundCorners before calling
        // super.onCreate for the flag to take effect.
        if (useRoundedCorners) {
            setupForeground(this);
        }

        // Example: density 2.0 gives a minimum velocity of 800 px/s and a minimum distance of 50
        // px; the int casts truncate fractional results.
        final float density = getResources().getDisplayMetrics().density;
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
    }

    protected void hideRoundCorners() {
        useRoundedCorners = false;
    }

    /**
     * Does nothing unless the window's content view is a FrameLayout; the drawable is laid over
     * the content's children and stretched to fill the whole frame.
     */
    public static void setupForeground(Activity activity) {
        View v = activity.getWindow().findViewById(android.R.id.content);
        if (v instanceof FrameLayout) {
            FrameLayout content = (FrameLayout) v;
            Drawable roundedCornersForeground = activity.getResources().getDrawable(R.drawable.background_0);
            content.setForeground(roundedCornersForeground);
            content.setForegroundGravity(Gravity.FILL);
        }
    }

}
