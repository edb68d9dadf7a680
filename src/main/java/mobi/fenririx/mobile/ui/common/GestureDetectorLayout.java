package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lets a listener watch every touch event that reaches this layout without taking it from the
 * children: the listener's answer is ignored and the event is then dispatched as usual.
 */
public class GestureDetectorLayout extends FrameLayout {
    private View.OnTouchListener touchListener;

    public GestureDetectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // Called before the children see the event, even one they consume, so a detector gets
            // the whole gesture.
            touchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
