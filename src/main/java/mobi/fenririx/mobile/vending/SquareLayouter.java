/*
 * Lays out its children as squares sized from the width it is given.
 */
package mobi.fenririx.mobile.vending;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import mobi.fenririx.common.ui.LayoutUtils;

public class SquareLayouter extends FrameLayout {

    public SquareLayouter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the width from the spec, or 0 when the width is unspecified, and every child
        // is measured to exactly that side.
        int size = getDefaultSize(0, widthMeasureSpec);
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            LayoutUtils.measureChildExactly(child, size, size);
        }
        // The height is resolved against its own spec, so an AT_MOST height of 200 with a width of
        // 300 measures 300 by 200 while the children stay 300 square.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
