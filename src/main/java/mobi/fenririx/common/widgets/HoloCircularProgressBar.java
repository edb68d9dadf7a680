/*
 * Draws a progress ring sized from the view's padded content area. The constructor sets up both
 * stroke paints once. setProgress only stores the value and invalidates the view, and onDraw works
 * out the ring's square again on each pass, so a size or padding change needs nothing more.
 */
package mobi.fenririx.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 1, over a faint full ring.
 */
public class HoloCircularProgressBar extends View {

	private static final int PROGRESS_COLOR = 0xFF33B5E5;
	private static final int BACKGROUND_COLOR = 0x4433B5E5;
	private static final float STROKE_WIDTH_DIPS = 6;

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();

	private float progress;

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts the dip width to pixels. At density 2, for example, the stroke is 12 px.
		float strokeWidth = STROKE_WIDTH_DIPS * getResources().getDisplayMetrics().density;
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setColor(BACKGROUND_COLOR);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(PROGRESS_COLOR);
	}

	/**
	 * @param progress the filled part of the ring, from 0 (empty) to 1 (full)
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// A stroke is centred on its path, so half the width is removed on each side to keep the
		// ring inside the content. For example, 100x100 content with a 12 px stroke gives a radius
		// of 44, and the outer edge reaches 44 + 6 = 50.
		float radius = (Math.min(width, height) - progressPaint.getStrokeWidth()) / 2f;
		// A view too small for the stroke draws nothing.
		if (radius <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		ringBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		canvas.drawOval(ringBounds, backgroundPaint);
		// -90 degrees is the top, and a positive sweep runs clockwise. For example, progress 0.25
		// sweeps 90 degrees and ends at the right side.
		canvas.drawArc(ringBounds, -90, 360 * progress, false, progressPaint);
	}
}
