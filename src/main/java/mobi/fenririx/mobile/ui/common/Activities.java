/*
 * Static helpers that each pair an activity start or finish with overridePendingTransition. That
 * call has to come right after startActivity or finish to replace that transition's animation.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;

import mobi.fenririx.mobile.common.R;

/**
 * Convenience class that provide methods for starting/finishing activities with the appropriate transition animations.
 */
public final class Activities {
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
        // Finishing uses the reverse pairing of starting: fade_in for the screen underneath and
        // pull_out_to_right for the one leaving.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }

    public static void startActivityNoAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // Zero for both the enter and exit resource suppresses the transition animation entirely.
        activity.overridePendingTransition(0, 0);
    }
}
