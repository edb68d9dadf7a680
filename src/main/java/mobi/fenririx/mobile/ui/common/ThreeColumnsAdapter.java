/*
 * Grid adapter fixed at three columns, with a 1 dip padding by default and a helper that predicts
 * the cell width.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.util.DisplayMetrics;

import mobi.fenririx.common.Ui;

public class ThreeColumnsAdapter extends GridAdapter  {

    public final static float PADDING_DIPS = 1;

    public ThreeColumnsAdapter(Context context) {
        this(context, -1, Ui.toPixels(context, PADDING_DIPS));
    }

    public ThreeColumnsAdapter(Context context, int cellSize, int aPadding) {
        super(context, 3, cellSize, aPadding);
    }

    public static int estimateCellSize(DisplayMetrics displayMetrics) {
        float density = displayMetrics.density;
        int width = displayMetrics.widthPixels;

        int estimatedPaddingPixels = (int) (PADDING_DIPS * density);

        // Four gaps are subtracted, one at each edge and two between the columns. For 1080 px
        // width at density 3: (1080 - 4*3) / 3 = 356.
        return (width - 4 * estimatedPaddingPixels) / 3;
    }
}
