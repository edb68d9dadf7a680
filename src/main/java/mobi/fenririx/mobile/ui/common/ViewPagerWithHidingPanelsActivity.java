/*
 * Base activity for pager screens. onContentChanged wires the back button, the page listener, the
 * page margin, manual-only pull-to-refresh, the fading top and bottom panels and a gesture
 * detector fed by a GestureDetectorLayout. Because the wiring runs in onContentChanged, the
 * subclass's layout must contain all of these view ids by the time setContentView returns. Page
 * events are forwarded to protected no-op hooks. A closing gesture is honoured only on the first
 * page, and onResume re-reports the current page and shows the panels.
 */
package mobi.fenririx.mobile.ui.common;

import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.R;

public abstract class ViewPagerWithHidingPanelsActivity extends BcamDefaultActivity {

    protected PullToRefreshViewPager viewPagerPullToRefresh;
    protected FadingPanelsController fadingPanelsController;
    private GestureDetector gestureDetector;
     @Override
    public void onContentChanged() {
        super.onContentChanged();

        findViewById(R.id.back).setOnClickListener(onBackClickListener);

        viewPagerPullToRefresh = (PullToRefreshViewPager) findViewById(R.id.viewPager);
        ViewPager viewPager = viewPagerPullToRefresh.getRefreshableView();
        viewPager.setOnPageChangeListener(onPageChangedListener);
        // A 10 dip gap between pages, converted to pixels for the current density.
        int pageMargin = Ui.toPixels(this, 10);
        viewPager.setPageMargin(pageMargin);

        // The pull gesture is disabled; a refresh can only be started from code.
        viewPagerPullToRefresh.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);

        fadingPanelsController = new FadingPanelsController(this);
        fadingPanelsController.addView(this, R.id.topPanel);
        fadingPanelsController.addView(this, R.id.bottomPanel);

        final GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout) findViewById(R.id.gesture_detector);
        gestureDetector = new GestureDetector(this, closingGestureListener);
        // Double-tap and long-press detection are turned off, so those touches reach none of
        // closingGestureListener's callbacks.
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        // Every touch on the layout goes through onTouchListener to the detector.
        gestureDetectorLayout.setTouchListener(onTouchListener);

    }

    protected void togglePannelsVisibility() {
        fadingPanelsController.togglePanelsVisibility();
    }

    protected void resetHideTimer() {
        fadingPanelsController.resetHideTimer();
    }

    protected ViewPager getViewPager() {
        return viewPagerPullToRefresh.getRefreshableView();
    }

    private final View.OnClickListener onBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
            // Called right after finish so the closing animation applies to this activity's exit.
            overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
        }
    };


    /**
     * Forwards each event to an overridable method, so subclasses override a method rather than
     * replace the listener.
     */
    private final ViewPager.OnPageChangeListener onPageChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            ViewPagerWithHidingPanelsActivity.this.onPageSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewPagerWithHidingPanelsActivity.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            ViewPagerWithHidingPanelsActivity.this.onPageScrollStateChanged(state);
        }
    };

    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    protected void onPageSelected(int position) {
        // Do nothing
    }

    protected void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    protected void onClosingGesture() {
        // On any page other than the first, the closing gesture is ignored.
        if (viewPagerPullToRefresh.getRefreshableView().getCurrentItem() == 0) {
            super.onClosingGesture();
        }
    }


    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned as is; true marks the touch as consumed.
            return gestureDetector.onTouchEvent(event);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-sends the current page to onPageSelected so subclass state matches the pager after
        // the activity resumes.
        onPageSelected(viewPagerPullToRefresh.getRefreshableView().getCurrentItem());
        fadingPanelsController.showPanels();
    }
}
