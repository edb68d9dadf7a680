/*
 * Activity that owns a list of segments and forwards each lifecycle callback to them in insertion
 * order, after its own super call. It can also replace itself with another SegmentedActivity: when
 * a subclass opts in through isNeedFreeSelf, startActivity packs this class's name and its extras
 * plus saved state into the new intent and finishes. The launched activity, on finish, relaunches
 * this class with that bundle as its extras.
 */
package mobi.fenririx.common.segment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import mobi.fenririx.common.Log;

public abstract class SegmentedActivity extends Activity {
    private final ArrayList<Segment> segments = new ArrayList<Segment>();

    protected void addSegment(Segment segment) {
        segments.add(segment);
        // Segments are attached as they are added; there is no later attach pass.
        segment.onAttach(this);
    }

    /**
     * Feeds the given bundle to every segment; onRestoreInstanceState calls it with the
     * system-saved state.
     */
    protected void restoreSegments(Bundle savedInstanceState) {
        for (Segment segment : segments) {
            segment.onRestoreInstanceState(savedInstanceState);
        }
    }

    protected void finishWithAnimation() {
        finish();
    }

    /**
     * Finishes without the previous-activity relaunch that finish() performs.
     */
    public void finishOriginal() {
        super.finish();

    }

    static public final String EXTRA_PREV_ACTIVITY = "prev_activity";
    static public final String EXTRA_PREV_BUNDLE = "prev_bundle";

    private String prevActivity = null;
    private Bundle prevExtras = null;

    private void startPreviousActivity() {
        try {
            // A class name that cannot be loaded is only logged, and finish() still closes this
            // activity.
            Intent i = new Intent(this, Class.forName(prevActivity));

            // The relaunched activity gets the bundle it packed before leaving as its whole extras
            // set.
            i.replaceExtras(prevExtras);

            // super.startActivity bypasses this class's override, so a relaunch never starts
            // another handoff.
            super.startActivity(i);
        } catch (ClassNotFoundException e) {
            Log.e(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Set only when launched by the handoff in startActivity; otherwise prevActivity stays
        // null and finish behaves as usual.
        if (intent.hasExtra(EXTRA_PREV_ACTIVITY)) {
            prevActivity = intent.getStringExtra(EXTRA_PREV_ACTIVITY);
            prevExtras = intent.getBundleExtra(EXTRA_PREV_BUNDLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreSegments(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (Segment segment : segments) {
            segment.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Segment segment : segments) {
            segment.onResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Segment segment : segments) {
            segment.onNewIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Segment segment : segments) {
            segment.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Segment segment : segments) {
            segment.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Segment segment : segments) {
            segment.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Segment segment : segments) {
            segment.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    @Override
    public void startActivity(Intent intent) {
        if (isNeedFreeSelf(intent) && isAutoRestoringSupported(intent)) {
            intent.putExtra(EXTRA_PREV_ACTIVITY, getClass().getName());

            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            // Segment state is written into the same bundle on top of the current launch extras,
            // so the handoff carries both.
            onSaveInstanceState(extras);

            intent.putExtra(EXTRA_PREV_BUNDLE, extras);
            super.startActivity(intent);
            // super.finish skips this activity's own finish(), which would otherwise relaunch its
            // own predecessor during the handoff.
            super.finish();
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void finish() {
        if (!TextUtils.isEmpty(prevActivity)) {
            startPreviousActivity();
        }

        super.finish();
    }

    protected boolean isNeedFreeSelf(Intent intent) {
        return false;
    }

    /**
     * True only for an explicit intent whose target class loads and is a SegmentedActivity
     * subtype; implicit intents and any loading error give false.
     */
    protected boolean isAutoRestoringSupported(Intent intent) {
        if (intent != null) {
            ComponentName component = intent.getComponent();
            if (component != null) {
                String className = component.getClassName();

                try {
                    boolean assignableFrom = SegmentedActivity.class.isAssignableFrom(Class.forName(className));

                    return assignableFrom;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
