/*
 * Lifecycle node that mirrors activity callbacks down to child segments it holds only by weak
 * reference. Each callback forwards to every child still reachable and skips collected ones, and a
 * child added after attachment is attached at once so it still receives the activity. Because the
 * references are weak, something else must hold each child strongly, or it stops receiving
 * callbacks without any error.
 */
package mobi.fenririx.common.segment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class Segment {
    private Activity activity;
    /**
     * Entries whose referent has been collected stay in the list; every forwarding loop just skips
     * them.
     */
    private final ArrayList<WeakReference<Segment>> segmentReferences = new ArrayList<WeakReference<Segment>>();

    public void onAttach(Activity activity) {
        // Stored first, then passed down, so the whole subtree ends up holding the same activity.
        this.activity = activity;
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onAttach(activity);
            }
        }
    }

    public void onRestart() {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onRestart();
            }
        }
    }

    public void onResume() {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onResume();
            }
        }
    }

    public void onPause() {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onPause();
            }
        }
    }

    public void onStop() {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onStop();
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onSaveInstanceState(outState);
            }
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    public void onDestroy() {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onDestroy();
            }
        }
    }

    public void onNewIntent(Intent intent) {
        for (WeakReference<Segment> segmentReference : segmentReferences) {
            Segment segment = segmentReference.get();
            if (segment != null) {
                segment.onNewIntent(intent);
            }
        }
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void addSegment(Segment segment) {
        segmentReferences.add(new WeakReference<Segment>(segment));
        // A segment added before onAttach receives the activity later, through the loop in
        // onAttach.
        if (activity != null) {
            segment.onAttach(activity);
        }
    }

    protected void removeSegment(Segment segment) {
        for (Iterator<WeakReference<Segment>> iterator = segmentReferences.iterator(); iterator.hasNext(); ) {
            WeakReference<Segment> weakRef = iterator.next();
            // Matching is by identity and removes every matching entry, duplicates included;
            // passing null matches and removes the cleared references.
            if (weakRef.get() == segment) {
                iterator.remove();
            }
        }
    }
}
