/*
 * Paints the bitmap through a BitmapShader instead of drawing it directly, so any shape drawn with
 * the paint shows the bitmap beneath it. onBoundsChange works out the shader's scale and offset
 * for the current bounds, and draw then only has to fill a circle with that paint. Bounds must be
 * set before the first draw, or the shader draws with an identity matrix.
 */
package mobi.fenririx.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the largest circle that fits the bounds. The bitmap is scaled to cover
 * the bounds and centred, like CENTER_CROP.
 */
public class CircleDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix shaderMatrix = new Matrix();

    public CircleDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The larger of the two ratios makes the bitmap cover both sides. For example, a 200x100
        // bitmap in 100x100 bounds at (0,0) gets scale max(0.5, 1) = 1 and an x offset of (100 -
        // 200) / 2 = -50, so the middle 100 columns show.
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The shorter side decides the radius, so the circle fits inside the bounds. For example,
        // 100x60 bounds give a radius of 30.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
