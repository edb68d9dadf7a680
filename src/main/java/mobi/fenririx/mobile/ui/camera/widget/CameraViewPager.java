/*
 * A ViewPager that also turns flings into EventBus events carrying the current page index, and
 * single taps into SingleTapUp events. On pages 0 and 1 it lets touches outside a vertical band
 * set by setTouchArea go to other views. On page 1 only the gesture detector decides interception,
 * so dragging does not page from there. On other pages the detector is tried first and the
 * ViewPager's own interception second.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.greenrobot.event.EventBus;

import mobi.fenririx.mobile.ui.camera2.events.SingleTapUp;
import mobi.fenririx.mobile.ui.camera2.events.SwipeDown;
import mobi.fenririx.mobile.ui.camera2.events.SwipeRight;
import mobi.fenririx.mobile.ui.camera2.events.SwipeUp;

public class CameraViewPager extends ViewPager {

    
    public CameraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CameraViewPager(Context context) {
        this (context, null);
    }
    
    /**
     * When false, pages other than 1 never intercept touches.
     */
    private boolean mEnabled = true;
    
    /**
     * The distance is in pixels and the velocity in pixels per second, both as reported by
     * MotionEvent and GestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetectorCompat mDetector;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        if (passEventsToOther(ev)) {
            result = false;
        } else {
            // The detector is created lazily on the first event that is not passed on.
            if (mDetector == null) {
                mDetector  = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    
                    protected MotionEvent mLastOnDownEvent = null;
                    
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Kept so onFling can fall back to it when its own first event is null.
                        mLastOnDownEvent = e;
                        
                        return super.onDown(e);
                    }
                    
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        EventBus.getDefault().post(new SingleTapUp());
                        return super.onSingleTapUp(e);
                    }
                    
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {               
                        if (e1 == null) e1 = mLastOnDownEvent;
                        if (e1 == null || e2 == null) return false;
                          
                        // Vertical tests run first, so a diagonal fling that passes both axes
                        // reports up or down. For example, down at y=500 and up at y=300 with
                        // velocityY -800 gives 200 > 120 and 800 > 200, so SwipeUp. A leftward
                        // fling posts nothing and returns false.
                        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            // Swipe Up
                            EventBus.getDefault().post(new SwipeUp(getCurrentItem()));                            
                            return true;
                        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            // Swipe Down
                            EventBus.getDefault().post(new SwipeDown(getCurrentItem()));                            
                            return true;
                        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            // Swipe Right
                            EventBus.getDefault().post(new SwipeRight(getCurrentItem())); 
                            return true;
                        }
                        
                        return false;
                    }
                    
                });
            }
            
            // On page 1 the pager intercepts only when the detector consumes the event, and
            // mEnabled is not consulted.
            if (this.getCurrentItem() == 1) {
                result = mDetector.onTouchEvent(ev);
            } else {
                try {
                    if (mEnabled) {
                        if (mDetector.onTouchEvent(ev)) {
                            result = true;
                        } else {
                            result = super.onInterceptTouchEvent(ev);
                        }
                    } else {
                        result = false;
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from detection or the ViewPager is swallowed and
                    // the event is claimed.
                    result = true;
                }
            }
            
        }
        
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts true, so when super throws IllegalArgumentException the event is still reported
        // as consumed.
        boolean result = true;
        if (passEventsToOther(ev)) {
            result = false;
        } else {
            try {
                result = super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // Still sometimes
            }
        }
        return result;
    }
    
    /**
     * Returns true when the event should go to other views. On page 1 that is any non-move event
     * at or above touchTop or at or below touchBottom. On page 0 it is any non-move event at or
     * above touchTop. On other pages it is never. ACTION_MOVE always stays with the pager, so a
     * drag already under way keeps reaching it. Example: touchTop=100 and touchBottom=900 on page
     * 1, so ACTION_DOWN at rawY=950 is passed on. Until setTouchArea is called both bounds are 0,
     * so on page 1 every non-move event is passed on.
     */
    private boolean passEventsToOther(MotionEvent ev) {
        int currTab = getCurrentItem();
        boolean result;
        if (currTab == 1) {
            if (ev.getRawY() <= touchTop || ev.getRawY() >= touchBottom) {
                result = ev.getAction() != MotionEvent.ACTION_MOVE;
            } else {
                result = false;
            }
        } else if (currTab == 0) {
            if (ev.getRawY() <= touchTop) {
                result = ev.getAction() != MotionEvent.ACTION_MOVE;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        
        return result;
    }
    
    private int touchTop;
    private int touchBottom;
    /**
     * Bounds are screen coordinates, since they are compared with getRawY.
     */
    public void setTouchArea(int top, int bottom) {
        this.touchTop = top;
        this.touchBottom = bottom;
    }

}
