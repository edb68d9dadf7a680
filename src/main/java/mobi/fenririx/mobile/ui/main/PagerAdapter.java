/*
 * Serves a fixed array of UI segments to a pager, one page per entry in array order, and asks the
 * pager to refresh when an auth state change message is handled.
 */
package mobi.fenririx.mobile.ui.main;

import android.content.Context;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.SegmentPagerAdapter;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.model.auth.StateChanged;

class PagerAdapter extends SegmentPagerAdapter {

    private final UiSegment[] segments;

    public PagerAdapter(Context context, UiSegment[] segments) {
        super(context);
        this.segments = segments;
    }

    private final Handler<StateChanged> authStateChangedhandler = new Handler<StateChanged>(StateChanged.class) {
        @Override
        protected void handle(StateChanged message) {
            notifyDataSetChanged();
        }
    };

    @Override
    public int getCount() {
        return segments.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as unchanged means a refresh keeps each segment where it is instead
        // of rebuilding it.
        return POSITION_UNCHANGED;
    }

    @Override
    protected UiSegment getItem(int position) {
        return segments[position];
    }

}
