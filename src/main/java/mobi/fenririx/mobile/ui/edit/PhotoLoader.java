/*
 * Background task that decodes a card's photo into a bitmap fitted to a memory budget. It copies
 * the pixels into an int array, converts the channel order in place and returns the size and
 * pixels as a Result.
 */
package mobi.fenririx.mobile.ui.edit;

import android.content.Context;
import android.graphics.Bitmap;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.gl.GLHelper;
import mobi.fenririx.mobile.model.card.CardData;

class PhotoLoader extends CallbackAsyncTask<PhotoLoader.Result> {
    public static class Result {
        public final int width;
        public final int height;
        public final int[] data;

        public Result(int width, int height, int[] data) {
            super();
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    private final CardData card;
    private final int memoryClass;
    private final Context context;

    public PhotoLoader(Context context, CardData card, int memoryClass) {
        this.card = card;
        this.memoryClass = memoryClass;
        this.context = context;
    }

    @Override
    protected Result doTask() throws Exception {
        // The memory class is in megabytes, and the budget is one eighth of it in bytes: 64 gives
        // 64 * 1048576 / 8 = 8388608.
        int maxPicturememorySize = memoryClass * 1048576 / 8;
        Bitmap bitmap = card.sourceType == CardData.SOURCE_TYPE_BORDERED ? BitmapLoader.createOptimizedPictureWithBorders(context, card, maxPicturememorySize)
                : BitmapLoader.createOptimizedPicture(context, card, maxPicturememorySize);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] data = new int[width * height ];
        // Stride equals width, so rows are packed with no gaps; the bitmap is recycled right
        // after, since only the array is kept.
        bitmap.getPixels(data, 0, width, 0, 0, width, height);
        bitmap.recycle();
        
        GLHelper.bgrToRgb(data);

        return new Result(width, height, data);
    }

}
