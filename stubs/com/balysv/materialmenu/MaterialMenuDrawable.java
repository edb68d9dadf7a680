// Stand-in for the com.balysv material-menu library (MaterialMenuDrawable), which no registry
// serves: a burger icon that bends into a back arrow, with only the members this app calls.
package com.balysv.materialmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars. With BURGER_ARROW the offset runs from 0 (burger) over 1 (arrow pointing left)
 * to 2 (burger again).
 */
public class MaterialMenuDrawable extends Drawable {

	/**
	 * Only BURGER_ARROW; the library also has states ending in an X or a check mark.
	 */
	public enum AnimationState {
		BURGER_ARROW
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AnimationState animationState = AnimationState.BURGER_ARROW;
	private float transformationValue;

	public MaterialMenuDrawable(int color, float strokeWidth) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setTransformationOffset(AnimationState animationState, float offset) {
		this.animationState = animationState;
		this.transformationValue = Math.max(0f, Math.min(2f, offset));
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float size = Math.min(b.width(), b.height()) * 0.6f;
		float cx = b.exactCenterX();
		float cy = b.exactCenterY();
		float half = size / 2f;
		float gap = size / 3f;
		// 0 and 2 are the burger, 1 the arrow.
		float t = transformationValue <= 1f ? transformationValue : 2f - transformationValue;

		// The middle bar loses a little on the right side to become the arrow's shaft.
		canvas.drawLine(cx - half, cy, cx + half - t * gap * 0.3f, cy, paint);
		// The outer bars swing from horizontal to the arrow's head, meeting at the left end.
		float headLength = size - t * size * 0.45f;
		float angle = (float) Math.toRadians(45f * t);
		float dx = (float) Math.cos(angle) * headLength;
		float dy = (float) Math.sin(angle) * headLength;
		float startY = cy - gap + t * gap;
		canvas.drawLine(cx - half, startY, cx - half + dx, startY - dy, paint);
		float endY = cy + gap - t * gap;
		canvas.drawLine(cx - half, endY, cx - half + dx, endY + dy, paint);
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
		return PixelFormat.TRANSLUCENT;
	}
}
