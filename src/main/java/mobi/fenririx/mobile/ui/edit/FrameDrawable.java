package mobi.fenririx.mobile.ui.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Compound frame: the top image along the top edge and the bottom image along the bottom edge of
 * the bounds, each scaled to the bounds' width with its aspect ratio kept. Either image may be
 * null.
 */
public class FrameDrawable extends Drawable {
	private final Bitmap top;
	private final Bitmap bottom;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused by both strips, so draw allocates nothing.
	 */
	private final Rect dst = new Rect();

	public FrameDrawable(Bitmap top, Bitmap bottom) {
		this.top = top;
		this.bottom = bottom;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int width = bounds.width();
		// A zero-width image is skipped, since its height would divide by zero.
		if (top != null && top.getWidth() > 0) {
			// The height follows the width's scale. A 320x40 top on 640 pixel wide bounds is drawn
			// 640x80.
			int height = Math.round(top.getHeight() * (float) width / top.getWidth());
			dst.set(bounds.left, bounds.top, bounds.right, bounds.top + height);
			canvas.drawBitmap(top, null, dst, paint);
		}
		if (bottom != null && bottom.getWidth() > 0) {
			int height = Math.round(bottom.getHeight() * (float) width / bottom.getWidth());
			// Anchored to the bottom edge. If both strips together are taller than the bounds,
			// they overlap.
			dst.set(bounds.left, bounds.bottom - height, bounds.right, bounds.bottom);
			canvas.drawBitmap(bottom, null, dst, paint);
		}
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
		// Only the strips are painted and the middle stays clear, so the result is translucent.
		return PixelFormat.TRANSLUCENT;
	}
}
