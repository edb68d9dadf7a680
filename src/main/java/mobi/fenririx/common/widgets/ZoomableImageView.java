package mobi.fenririx.common.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, and lets the user zoom in with a pinch
 * (up to MAX_ZOOM times the fitted size) and pan the zoomed image with one finger. With
 * setZoomInOnDoubleTap(true) a double tap zooms in at the tapped point, and a second one zooms
 * back out. Every double tap also goes to the OnDoubleTapListener, if one is set. A single tap
 * is a click. While the image can still pan in a direction, it reports that it can scroll that
 * way, so an enclosing ViewPager leaves the drag to it.
 */
public class ZoomableImageView extends ImageView {

	public interface OnDoubleTapListener {
		void onDoubleTap();
	}

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix matrix = new Matrix();
	private final RectF imageRect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	/**
	 * False while the ImageView constructor runs, which may already set an image.
	 */
	private boolean initialized;

	/**
	 * Zoom relative to the fitted image; 1 means fitted.
	 */
	private float zoom = 1f;
	private boolean zoomInOnDoubleTap;
	private OnDoubleTapListener onDoubleTapListener;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		initialized = true;
		fitImage();
	}

	public void setZoomInOnDoubleTap(boolean zoomInOnDoubleTap) {
		this.zoomInOnDoubleTap = zoomInOnDoubleTap;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
		this.onDoubleTapListener = onDoubleTapListener;
	}

	/**
	 * Every new image (setImageBitmap comes through here too) starts fitted.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (initialized) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
			// A pinch belongs to this view, not to a scrolling parent.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (zoom <= 1f || !mapImageRect()) {
			return false;
		}
		if (direction > 0) {
			return imageRect.right > contentWidth() + 0.5f;
		}
		return imageRect.left < -0.5f;
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Sets imageRect to the image's bounds in content coordinates; false when there is no image
	 * with a size.
	 */
	private boolean mapImageRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return false;
		}
		imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(imageRect);
		return true;
	}

	private void fitImage() {
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		int width = contentWidth();
		int height = contentHeight();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& width > 0 && height > 0) {
			float scale = Math.min(width / (float) drawable.getIntrinsicWidth(),
					height / (float) drawable.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2f,
					(height - drawable.getIntrinsicHeight() * scale) / 2f);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Multiplies the zoom by factor around (focusX, focusY), keeping it between fitted and
	 * MAX_ZOOM.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		factor = newZoom / zoom;
		zoom = newZoom;
		matrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
		keepInView();
	}

	/**
	 * Centres an image smaller than the view along that axis; otherwise leaves no gap at its
	 * edges.
	 */
	private void keepInView() {
		if (!mapImageRect()) {
			return;
		}
		float dx = correction(imageRect.left, imageRect.right, contentWidth());
		float dy = correction(imageRect.top, imageRect.bottom, contentHeight());
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int size) {
		float length = end - start;
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (onDoubleTapListener != null) {
				onDoubleTapListener.onDoubleTap();
			}
			if (!zoomInOnDoubleTap) {
				return false;
			}
			if (zoom > 1f) {
				fitImage();
			} else {
				zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (zoom <= 1f || scaleDetector.isInProgress()) {
				return false;
			}
			matrix.postTranslate(-distanceX, -distanceY);
			keepInView();
			return true;
		}
	};
}
