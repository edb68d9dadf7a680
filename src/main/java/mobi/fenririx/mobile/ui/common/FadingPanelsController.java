/*
 * Keeps a list of panel views that share one visible state and fades them together with the
 * fade_in and fade_out animations. Each showPanels call or timer reset posts hideRunnable on the
 * Handler HIDE_DELAY_MS later, so shown panels hide three seconds after the last reset. The
 * Handler is bound to the Looper of the thread that creates the controller, so the timed hide runs
 * on that thread.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import mobi.fenririx.mobile.common.R;

/**
 * Fades a screen's panels in and out together. Shown panels hide by themselves after
 * HIDE_DELAY_MS unless the timer is restarted.
 */
public class FadingPanelsController {
    private static final long HIDE_DELAY_MS = 3000;

    private final Activity activity;
    private final Handler handler = new Handler();
    private final ArrayList<View> panels = new ArrayList<View>();
    /**
     * Panels start visible, but no countdown runs until showPanels or a timer reset is called.
     */
    private boolean panelsVisible = true;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanels();
        }
    };

    public FadingPanelsController(Activity activity) {
        this.activity = activity;
    }

    /**
     * An id that is not found is ignored. A found view takes the current state at once with no
     * animation, so a view added after a hide stays hidden.
     */
    public void addView(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) {
            panels.add(view);
            view.setVisibility(panelsVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The countdown restarts even when the panels were already visible and no fade runs.
     */
    public void showPanels() {
        if (!panelsVisible) {
            panelsVisible = true;
            for (View panel : panels) {
                // Stops an unfinished fade_out before the fade_in starts.
                panel.clearAnimation();
                panel.setVisibility(View.VISIBLE);
                panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            }
        }
        doResetHideTimer();
    }

    public void togglePanelsVisibility() {
        if (panelsVisible) {
            hidePanels();
        } else {
            showPanels();
        }
    }

    /**
     * Restarts the countdown while the panels are shown; hidden panels stay hidden.
     */
    public void resetHideTimer() {
        if (panelsVisible) {
            doResetHideTimer();
        }
    }

    /**
     * Starts the countdown anew, whatever the panels' state.
     */
    public void doResetHideTimer() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    private void hidePanels() {
        // Cancels any pending countdown, whether this hide came from the timer or from a toggle.
        handler.removeCallbacks(hideRunnable);
        if (panelsVisible) {
            panelsVisible = false;
            for (final View panel : panels) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                panel.clearAnimation();
                // INVISIBLE rather than GONE keeps each panel's layout space, so the rest of the
                // screen does not shift when panels hide.
                panel.setVisibility(View.INVISIBLE);
                panel.startAnimation(animation);
            }
        }
    }
}
