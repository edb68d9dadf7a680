package mobi.fenririx.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public final class Ui {

    /**
     * Converts density-independent pixels to screen pixels
     *
     * @param context in which layout would appear
     * @param dips    value in density-independent pixels
     * @return value in unscaled screen pixels (physical pixels)
     */
    public static int toPixels(Context context, float dips) {
        // Rounded to the nearest pixel; 10 dips at density 1.5 gives 15.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts origin plus size into the left, top, right and bottom that Rect stores.
     */
    public static void setRect(Rect result, int x, int y, int width, int height) {
        result.set(x, y, x + width, y + height);
    }

    public static void layout(View childView, Rect childRect) {
        childView.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
    }

    /**
     * Skips the offset and invalidate call when the view is already at y.
     */
    public static void moveViewVerticallyTo(View v, int y) {
        int top = v.getTop();
        int delta = y - top;
        if (delta != 0) {
            v.offsetTopAndBottom(delta);
            v.invalidate();
        }
    }

    /**
     * Skips the offset and invalidate call when the view is already at x.
     */
    public static void moveViewHorizontallyTo(View v, int x) {
        int left = v.getLeft();
        int delta = x - left;
        if (delta != 0) {
            v.offsetLeftAndRight(delta);
            v.invalidate();
        }
    }

}
