/*
 * Pager adapter over a fixed array of UiSegment pages, one page per array slot in array order.
 */
package mobi.fenririx.common.segment;

import android.content.Context;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.model.auth.StateChanged;

public class PagerAdapter extends SegmentPagerAdapter {
    /**
     * Each handled StateChanged message calls notifyDataSetChanged; because getItemPosition
     * reports POSITION_UNCHANGED, existing pages keep their positions and are not re-instantiated.
     */
    private final Handler<StateChanged> authStateChangedhandler = new Handler<StateChanged>(StateChanged.class) {
        @Override
        protected void handle(StateChanged message) {
            PagerAdapter.this.notifyDataSetChanged();
        }
    };

    private final UiSegment segments[];

    public PagerAdapter(Context context, UiSegment segments[]) {
        super(context);
        this.segments = segments;
    }

    @Override
    public int getCount() {
        return segments.length;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public UiSegment getItem(int position) {
        return segments[position];
    }
}
