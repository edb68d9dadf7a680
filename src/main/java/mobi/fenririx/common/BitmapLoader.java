/*
 * Decodes images from a file path, a content Uri, card data or a byte array into bitmaps sized for
 * a target box. It works in two passes: a bounds-only decode gives the full dimensions, from which
 * an inSampleSize is chosen, and then a sampled decode is reoriented and scaled through a Matrix
 * in Bitmap.createBitmap. Thumbnails fit inside the box, center-crop loads fill the pane and cut
 * off the overflow, and the optimized-picture methods shrink to a byte budget. The thumbnail and
 * center-crop paths bracket their sampled decode with lockIfNeeded and unlockIfNeeded, which share
 * memCounter and preventingOOMLock across threads so that over-budget decodes run one at a time.
 */
package mobi.fenririx.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.FloatMath;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import mobi.fenririx.mobile.model.card.CardData;

/**
 * Encapsulates methods for efficient and fast loading of {@link Bitmap}s
 */
public final class BitmapLoader {

    /**
     * In rough mode, a resize ratio whose fractional part is at least this value is rounded to the
     * nearest integer rather than floored, so 2.85 gives a sample size of 3 instead of 2.
     */
    public static final float MAX_DEVATION = 0.8f;

    /**
     * Byte budget of 10,485,760 for the running total in memCounter; once the decodes in progress
     * exceed it, further decoders queue on preventingOOMLock.
     */
    private static final int MAX_ALLOWED_MEMORY_PER_OP = 1024 * 1024 * 10;// 10Mb (about 3mpx)

    /**
     * Taken only by a thread whose decode pushes memCounter over the budget, and released in
     * unlockIfNeeded only by the thread that holds it.
     */
    public static final ReentrantLock preventingOOMLock = new ReentrantLock();
    /**
     * Sum of estimated sizes of the decodes currently between lockIfNeeded and unlockIfNeeded,
     * across all threads, at 4 bytes per pixel of the full, unsampled source.
     */
    public static final AtomicLong memCounter = new AtomicLong();

    public static Bitmap createBitmapThumbnail(String path, int desiredWidth, int desiredHeight, boolean isMin) throws
            IOException {
        BitmapInput bi = new BitmapInput(path);
        return createBitmapThumbnail(bi, desiredWidth, desiredHeight, isMin);
    }

    public static Bitmap createBitmapThumbnail(Context context, Uri uri, int desiredWidth, int desiredHeight,
            boolean isMin) throws IOException {
        // A null Uri yields null rather than an exception; the path overload has no such check.
        if (uri == null)
            return null;

        BitmapInput bi = new BitmapInput(context, uri);
        return createBitmapThumbnail(bi, desiredWidth, desiredHeight, isMin);
    }

    /**
     * Fits the image inside desiredWidth by desiredHeight after orientation, keeping its aspect
     * ratio and never enlarging past the sampled decode. For example, a 4000x3000 source into
     * 1000x1000 gives ratio 4, decodes at 1000x750 and returns 1000x750.
     */
    private static Bitmap createBitmapThumbnail(BitmapInput bi, int desiredWidth, int desiredHeight, boolean isMin)
            throws IOException {
        final int rotation = bi.getRotation();
        // A rotation of 90 or 270 swaps the source axes, so the desired width is then matched
        // against the source height and the desired height against the source width.
        boolean notRotate = rotation % 180 == 0;

        BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
        checkSizeOptions.inJustDecodeBounds = true;
        // Bounds-only pass: only outWidth and outHeight are read, and no pixels are kept.
        bi.decode(checkSizeOptions);

        // The larger of the two per-axis ratios is the one that makes the whole image fit; rotated
        // by 90, a 4000x3000 source against 1000x1000 gives max(3, 4) = 4.
        float originalResizeRatio;
        if (notRotate)
            originalResizeRatio = Math.max(
                    (float) checkSizeOptions.outWidth / desiredWidth,
                    (float) checkSizeOptions.outHeight / desiredHeight
            );
        else
            originalResizeRatio = Math.max(
                    (float) checkSizeOptions.outHeight / desiredWidth,
                    (float) checkSizeOptions.outWidth / desiredHeight
            );

        int sampleSize = sampleSize(isMin, originalResizeRatio);

        final BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inSampleSize = sampleSize;
        qualityParams(loadOptions);
        // Accounts for the full, unsampled size. It must be matched by the unlockIfNeeded in
        // finally with the same dimensions, so memCounter returns to its prior total even if
        // decoding throws.
        lockIfNeeded(checkSizeOptions.outWidth, checkSizeOptions.outHeight);
        try {
            Bitmap sourceBitmap = bi.decode(loadOptions);
            // A decode that yields no bitmap is reported as an IOException, which still passes
            // through the finally that releases the memory accounting.
            if (sourceBitmap == null) {
                throw new IOException("Failed to load bitmap");
            }

            float widthFitMultiplyer;
            if (notRotate)
                widthFitMultiplyer = (float) desiredWidth / sourceBitmap.getWidth();
            else
                widthFitMultiplyer = (float) desiredHeight / sourceBitmap.getWidth();

            float heightFitMultiplyer;
            if (notRotate)
                heightFitMultiplyer = (float) desiredHeight / sourceBitmap.getHeight();
            else
                heightFitMultiplyer = (float) desiredWidth / sourceBitmap.getHeight();

            // Capped at 1 so the thumbnail is never scaled up; each factor uses the side the
            // source axis ends up on after rotation. In the rotated 1000x750 example, 1000/1000
            // and 1000/750 give 1, so the result is 750 wide and 1000 tall.
            float fitMultiplyer;
            fitMultiplyer = Math.min(1.0f, Math.min(widthFitMultiplyer, heightFitMultiplyer));
            int resultWidth;
            if (notRotate)
                resultWidth = Math.round(sourceBitmap.getWidth() * fitMultiplyer);
            else
                resultWidth = Math.round(sourceBitmap.getHeight() * fitMultiplyer);

            int resultHeight;
            if (notRotate)
                resultHeight = Math.round(sourceBitmap.getHeight() * fitMultiplyer);
            else
                resultHeight = Math.round(sourceBitmap.getWidth() * fitMultiplyer);

            Rect targetRect = new Rect(0, 0, resultWidth, resultHeight);

            // Moves the source center onto the result center first, so the orientation and the
            // scale that follow both pivot on that one point.
            Matrix matrix = new Matrix();
            final float srcCenterX = sourceBitmap.getWidth() / 2f;
            final float srcCenterY = sourceBitmap.getHeight() / 2f;

            final float resultCenterX = targetRect.exactCenterX();
            final float resultCenterY = targetRect.exactCenterY();
            matrix.postTranslate(resultCenterX - srcCenterX, resultCenterY - srcCenterY);
            // A non-zero EXIF orientation takes precedence, and the rotation value is then not
            // applied; an orientation with no case in Exif.matrix, such as normal, adds no
            // transform.
            if (bi.exifOrientation != 0) {
                Exif.matrix(matrix, bi.exifOrientation, resultCenterX, resultCenterY);
                matrix.postScale(fitMultiplyer, fitMultiplyer, resultCenterX, resultCenterY);
            } else {
                matrix.postRotate(rotation, resultCenterX, resultCenterY);
                matrix.postScale(fitMultiplyer, fitMultiplyer, resultCenterX, resultCenterY);
            }

            // The output size comes from the transformed bounds of the whole decoded bitmap, with
            // filtering on, not from targetRect.
            Bitmap result = Bitmap.createBitmap(
                    sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true
            );

            // createBitmap can hand back the source itself when no transform is needed; recycling
            // it then would destroy the result.
            if (result != sourceBitmap) {
                sourceBitmap.recycle();
            }

            return result;
        } finally {
            unlockIfNeeded(checkSizeOptions.outWidth, checkSizeOptions.outHeight);
        }
    }

    /**
     * For example, a 2000x1500 source adds 12,000,000 bytes, which alone exceeds the budget, so
     * the thread locks. The counter is raised before locking, so a thread that is waiting still
     * counts toward the total others see.
     */
    private static void lockIfNeeded(int w, int h) {
        int bitmapSize = 4 * w * h;
        long total = memCounter.addAndGet(bitmapSize);
        if (total > MAX_ALLOWED_MEMORY_PER_OP) {
            preventingOOMLock.lock();
        }
    }

    /**
     * Subtracts what lockIfNeeded added and releases the lock only if this thread took it, so it
     * is harmless for threads that never locked.
     */
    private static void unlockIfNeeded(int w, int h) {
        int bitmapSize = 4 * w * h;
        memCounter.addAndGet(-bitmapSize);
        if (preventingOOMLock.isHeldByCurrentThread()) {
            preventingOOMLock.unlock();
        }
    }

    /**
     * Chooses inSampleSize from the size ratio: 2.85 gives 3 when rough and 2 otherwise, 2.5 gives
     * 2 either way, and any ratio below 1 gives 1, so images smaller than the target are decoded
     * at full size.
     */
    private static int sampleSize(boolean rough, float originalResizeRatio) {
        int sampleSize;
        if (rough && originalResizeRatio - FloatMath.floor(originalResizeRatio) >= MAX_DEVATION)
            sampleSize = Math.round(originalResizeRatio);
        else if (originalResizeRatio >= 1)
            sampleSize = (int) FloatMath.floor(originalResizeRatio);
        else
            sampleSize = 1;
        return sampleSize;
    }

    /**
     * Loads source bitmap in memory and resizes it so image will fill pane with given dimensions.
     *
     * @param paneWidth  clipping region width
     * @param paneHeight clipping region height
     */
    public static Bitmap loadOptimizedForCenterCrop(String path, int paneWidth, int paneHeight, boolean rough)
            throws
            IOException {
        BitmapInput bi = new BitmapInput(path);
        // Here the rotation is read from the input; createCardThumbnail supplies its own instead.
        int rotation = bi.getRotation();
        return loadOptimizedForCenterCrop(bi, paneWidth, paneHeight, rough, rotation);
    }

    /**
     * Loads source bitmap in memory and resizes it so image will fill pane with given dimensions.
     *
     * @param paneWidth  clipping region width
     * @param paneHeight clipping region height
     */
    public static Bitmap loadOptimizedForCenterCrop(Context context, Uri uri, int paneWidth, int paneHeight,
            boolean rough) throws
            IOException {
        if (uri == null)
            return null;

        BitmapInput bi = new BitmapInput(context, uri);
        int rotation = bi.getRotation();
        return loadOptimizedForCenterCrop(bi, paneWidth, paneHeight, rough, rotation);
    }

    /**
     * Loads an image scaled so that it covers the pane, then cuts out the centered part whose
     * aspect matches the pane. It applies the EXIF orientation or, when there is none, the given
     * rotation.
     */
    private static Bitmap loadOptimizedForCenterCrop(BitmapInput bi, int paneWidth, int paneHeight, boolean rough,
            int rotation) throws IOException {

        BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
        checkSizeOptions.inJustDecodeBounds = true;
        bi.decode(checkSizeOptions);

        // The smaller ratio keeps both sampled sides at least as large as the pane, so cropping
        // never has to enlarge; 4000x3000 into 500x500 gives min(8, 6) = 6.
        float originalResizeRatio = Math.min(
                (float) checkSizeOptions.outWidth / paneWidth,
                (float) checkSizeOptions.outHeight / paneHeight
        );

        int sampleSize = sampleSize(rough, originalResizeRatio);

        final BitmapFactory.Options loadingJustForCentralPart = new BitmapFactory.Options();
        loadingJustForCentralPart.inSampleSize = sampleSize;
        qualityParams(loadingJustForCentralPart);

        lockIfNeeded(checkSizeOptions.outWidth, checkSizeOptions.outHeight);
        try {
            Bitmap sourceBitmap = bi.decode(loadingJustForCentralPart);
            if (sourceBitmap == null) {
                throw new IOException("Failed to load bitmap");
            }
            // True when the output turns a quarter: for EXIF orientations from transpose upward
            // (transpose, rotate 90, transverse, rotate 270) or, when EXIF is absent or normal,
            // for a rotation of 90 or 270.
            final boolean quarterTurn = bi.exifOrientation != 0 && bi.exifOrientation != ExifInterface.ORIENTATION_NORMAL
                    ? bi.exifOrientation >= ExifInterface.ORIENTATION_TRANSPOSE
                    : rotation % 180 != 0;
            // For a quarter turn the pane aspect is inverted, so the crop is measured in the
            // unrotated source and has the pane's shape once turned.
            float paneAspect = quarterTurn ? (float) paneHeight / paneWidth : (float) paneWidth / paneHeight;
            float sourceAspect = (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();

            Rect clippingRegion;
            // A source wider than the pane is trimmed left and right, otherwise top and bottom.
            // For a decoded 1000x750 bitmap and a square pane, width is 750 and the crop runs from
            // 125 to 875. Right is computed from the far edge, so an odd leftover such as 1001 -
            // 750 = 251 gives 125 to 876, one pixel wider.
            if (paneAspect < sourceAspect) {
                int width = Math.round(sourceBitmap.getHeight() * paneAspect);
                clippingRegion = new Rect(
                        (sourceBitmap.getWidth() - width) / 2,
                        0,
                        sourceBitmap.getWidth() - (sourceBitmap.getWidth() - width) / 2,
                        sourceBitmap.getHeight()
                );
            } else {
                int height = Math.round(sourceBitmap.getWidth() / paneAspect);
                clippingRegion = new Rect(
                        0,
                        (sourceBitmap.getHeight() - height) / 2,
                        sourceBitmap.getWidth(),
                        sourceBitmap.getHeight() - (sourceBitmap.getHeight() - height) / 2
                );
            }

            // When the crop, once oriented, is no wider than the pane, nothing is scaled; the EXIF
            // transform is applied only when the orientation is neither 0 nor normal.
            final int orientedCropWidth = quarterTurn ? clippingRegion.height() : clippingRegion.width();
            final boolean dontNeedsToPrepareResultBitmap = paneWidth >= orientedCropWidth;
            final Bitmap result;
            if (dontNeedsToPrepareResultBitmap) {
                Matrix m = new Matrix();
                // The pivot is the crop's own center in source coordinates; this matrix only
                // reorients, with no scaling.
                final float srcCenterX = clippingRegion.left + clippingRegion.width() / 2f;
                final float srcCenterY = clippingRegion.top + clippingRegion.height() / 2f;
                // The rotation argument is applied only when no EXIF orientation is set.
                if (bi.exifOrientation != 0 && bi.exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
                    Exif.matrix(m, bi.exifOrientation, srcCenterX, srcCenterY);
                } else {
                    m.postRotate(rotation, srcCenterX, srcCenterY);
                }
                result = Bitmap.createBitmap(
                        sourceBitmap,
                        clippingRegion.left,
                        clippingRegion.top,
                        clippingRegion.width(),
                        clippingRegion.height(),
                        m,
                        true
                );
            } else {
                // Scale that brings the oriented crop width down to paneWidth; below 1 in this branch.
                float multiplyer = (float) paneWidth / orientedCropWidth;
                // Only the center of this pane-sized rectangle is used, as the pivot for
                // orientation and scale.
                Rect targetRect = new Rect(0, 0, paneWidth, paneHeight);

                Matrix matrix = new Matrix();
                final float srcCenterX = sourceBitmap.getWidth() / 2f;
                final float srcCenterY = sourceBitmap.getHeight() / 2f;

                final float resultCenterX = targetRect.exactCenterX();
                final float resultCenterY = targetRect.exactCenterY();
                // Translates from the center of the whole decoded bitmap before orienting and
                // scaling about the pane center; the scale then brings the oriented crop width to
                // paneWidth, e.g. 750 down to 500 at 0.667.
                matrix.postTranslate(resultCenterX - srcCenterX, resultCenterY - srcCenterY);
                if (bi.exifOrientation != 0 && bi.exifOrientation != ExifInterface.ORIENTATION_NORMAL)
                    Exif.matrix(matrix, bi.exifOrientation, resultCenterX, resultCenterY);
                else
                    matrix.postRotate(rotation, resultCenterX, resultCenterY);
                matrix.postScale(multiplyer, multiplyer, resultCenterX, resultCenterY);

                result = Bitmap.createBitmap(
                        sourceBitmap,
                        clippingRegion.left,
                        clippingRegion.top,
                        clippingRegion.width(),
                        clippingRegion.height(),
                        matrix,
                        true
                );
            }

            // Same identity check as in the thumbnail path before recycling.
            if (result != sourceBitmap) {
                sourceBitmap.recycle();
            }

            return result;
        } finally {
            unlockIfNeeded(checkSizeOptions.outWidth, checkSizeOptions.outHeight);
        }
    }

    private static void qualityParams(BitmapFactory.Options loadingJustForCentralPart) {
    }

    /**
     * Square thumbnail of the given side, using the given rotation rather than reading one from the
     * input.
     */
    public static Bitmap createCardThumbnail(String src, int side, boolean rough, int rotation) throws IOException {
        BitmapInput bi = new BitmapInput(src);
        return loadOptimizedForCenterCrop(bi, side, side, rough, rotation);
    }

    /**
     * Returns a white square whose side is the loaded image's longer side, scaled so that this
     * side squared at 4 bytes per pixel fits bitmapMaxSize. The image is centered, with white
     * margins on the shorter axis.
     */
    public static Bitmap createOptimizedPictureWithBorders(Context context, CardData card, int bitmapMaxSize)
            throws IOException {
        BitmapInput bi = new BitmapInput(context, card);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        bi.decode(o);
        // Only the longer side matters, since the output is a square of that side.
        int bitmapRealSize = Math.max(o.outWidth, o.outHeight);

        // Sample size is the square root of the square's byte size over the byte budget, since
        // inSampleSize acts per side.
        float sampleSize = (float) Math.sqrt(4.0f * bitmapRealSize * bitmapRealSize / bitmapMaxSize);
        o = new BitmapFactory.Options();
        // For example, a longer side of 4000 and a 4,000,000-byte budget give sqrt(64,000,000 /
        // 4,000,000) = 4; ceil turns a fractional result such as 2.3 into 3, erring toward a
        // smaller decode.
        o.inSampleSize = (int) Math.ceil(sampleSize);
        qualityParams(o);

        Bitmap loaded = bi.decode(o);
        if (loaded == null) {
            throw new IOException("Failed to load photo");
        }

        // Re-measured from the decoded bitmap because the decoder may not use exactly the
        // requested sample; the multiplier drops below 1 only if that square still exceeds the
        // budget.
        bitmapRealSize = Math.max(loaded.getWidth(), loaded.getHeight());
        float bitmapMainSideMultiplyer = (float) Math
                .min(1f, Math.sqrt(((float) bitmapMaxSize) / (bitmapRealSize * 4 * bitmapRealSize)));

        // resizing
        int targetSide = (int) Math.floor(bitmapRealSize * bitmapMainSideMultiplyer);
        Bitmap result = Bitmap.createBitmap(targetSide, targetSide, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawColor(Color.WHITE);

        // Centers the loaded image in the square first, then scales about the square's center, so
        // both axes shrink toward the middle and the white margins stay on the shorter axis.
        Matrix scaleAndTranslate = new Matrix();
        scaleAndTranslate.postTranslate(
                (targetSide - loaded.getWidth()) / 2f,
                (targetSide - loaded.getHeight()) / 2f
        );
        // Recomputed from the floored side so that the longer side lands exactly on targetSide.
        float actualMulti = (float) targetSide / bitmapRealSize;
        scaleAndTranslate.postScale(actualMulti, actualMulti, targetSide / 2f, targetSide / 2f);
        c.drawBitmap(loaded, scaleAndTranslate, null);
        // The canvas bitmap is a separate object created above, so the loaded one can be recycled
        // unconditionally.
        loaded.recycle();
        return result;
    }

    /**
     * Shrinks the card's image so its pixel data fits bitmapMaxSize bytes while keeping the aspect
     * ratio; unlike the bordered version, it sizes by width times height rather than the longer
     * side squared.
     */
    public static Bitmap createOptimizedPicture(Context context, CardData card, int bitmapMaxSize) throws IOException {
        BitmapInput bi = new BitmapInput(context, card);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        bi.decode(o);

        // For example, 3000x2000 with a 4,000,000-byte budget gives sqrt(6) = 2.45, requested as
        // 3.
        float sampleSize = (float) Math.sqrt(4.0f * o.outWidth * o.outHeight / bitmapMaxSize);
        o = new BitmapFactory.Options();
        o.inSampleSize = (int) Math.ceil(sampleSize);
        qualityParams(o);

        Bitmap loaded = bi.decode(o);
        if (loaded == null) {
            throw new IOException("Failed to load photo");
        }

        // Compares the decoded bitmap's actual byte size, rowBytes times height, with the budget;
        // the square root of that factor is applied to each side.
        float bitmapMainSideMultiplyer = (float) Math
                .min(1f, Math.sqrt(((float) bitmapMaxSize) / (loaded.getRowBytes() * loaded.getHeight())));

        // resizing
        if (bitmapMainSideMultiplyer < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(bitmapMainSideMultiplyer, bitmapMainSideMultiplyer);
            Bitmap dst = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), matrix, true);
            loaded.recycle();
            return dst;
        } else {
            return loaded;
        }
    }

    /**
     * Same two-pass sizing as the card overload, reading from a byte array.
     */
    public static Bitmap createOptimizedPicture(byte[] bytes, int bitmapMaxSize) throws IOException {
        BitmapInput bi = new BitmapInput(bytes);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        bi.decode(o);

        float sampleSize = (float) Math.sqrt(4.0f * o.outWidth * o.outHeight / bitmapMaxSize);
        o = new BitmapFactory.Options();
        o.inSampleSize = (int) Math.ceil(sampleSize);
        qualityParams(o);

        Bitmap loaded = bi.decode(o);
        if (loaded == null) {
            throw new IOException("Failed to load photo");
        }

        float bitmapMainSideMultiplyer = (float) Math
                .min(1f, Math.sqrt(((float) bitmapMaxSize) / (loaded.getRowBytes() * loaded.getHeight())));

        // resizing
        if (bitmapMainSideMultiplyer < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(bitmapMainSideMultiplyer, bitmapMainSideMultiplyer);
            Bitmap dst = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), matrix, true);
            loaded.recycle();
            return dst;
        } else {
            return loaded;
        }
    }

    /**
     * Decodes with the orientation baked into the pixels, fitting within 4096 on each side and
     * never enlarging past the decoded size.
     */
    public static Bitmap createPrerotated(byte[] bytes) throws IOException {
        BitmapInput bi = new BitmapInput(bytes);
        return createBitmapThumbnail(bi, 4096, 4096, false);
    }
}
