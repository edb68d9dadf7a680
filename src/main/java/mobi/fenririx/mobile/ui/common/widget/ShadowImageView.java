/*
 * Draws a translucent black layer over its own image as press feedback, without any extra child
 * view. dispatchTouchEvent schedules the layer through a Handler 75 ms after a consumed press and
 * starts a fade on release. FadeOutAnimator drives the fade frame by frame, lowering
 * foregroundAlphaLevel from 1 to 0 and invalidating each time. onDraw turns that level into the
 * layer's alpha.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import mobi.fenririx.common.ui.Animator;

public class ShadowImageView extends ImageView {
	/**
	 * Set when the layer is shown and cleared as soon as a fade starts; ACTION_CANCEL reads it to
	 * decide whether to fade.
	 */
	boolean foregroundIsVisible;
	private float foregroundAlphaLevel;
    private final FadeOutAnimator fadeOutAnimator = new FadeOutAnimator(this);

	private static final int HIDE_OVERLAY_DURATION = 400;
	private static final int SHOW_OVERLAY_DELAY = 75;
	private static final int MESSAGE_SHOW_OVERLAY = 1;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showTouchOverlay();
		}
	};

	public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShadowImageView(Context context) {
		this(context, null);
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The layer is scheduled only when the view consumes the press, so a view without
				// touch handling gets no feedback.
				boolean result = super.dispatchTouchEvent(event);
				if (result) {
					handler.removeMessages(MESSAGE_SHOW_OVERLAY);
					handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_SHOW_OVERLAY), SHOW_OVERLAY_DELAY);
				}
				return result;
			case MotionEvent.ACTION_UP:
				if (handler.hasMessages(MESSAGE_SHOW_OVERLAY)) {
					handler.removeMessages(MESSAGE_SHOW_OVERLAY);
				}
				// The fade starts on every release, and it always begins at level 1, so a release
				// within the delay still shows a short fade.
				fadeOutTouchOverlay();
				return super.dispatchTouchEvent(event);
			case MotionEvent.ACTION_CANCEL:
				if (handler.hasMessages(MESSAGE_SHOW_OVERLAY)) {
					handler.removeMessages(MESSAGE_SHOW_OVERLAY);
				}
        		if (foregroundIsVisible)
					fadeOutTouchOverlay();
				return super.dispatchTouchEvent(event);
			default:
				return super.dispatchTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 0x3f caps the layer at alpha 63 of 255, and shifting into the top byte with zero RGB
		// makes it black. Example: level 0.5 gives 31.5, rounded to 32, so the color is
		// 0x20000000.
		final float alphaCandidate = 0x3f * foregroundAlphaLevel;
		final int alpha = Math.round(alphaCandidate) << 24;
		canvas.drawColor(alpha);
	}

	private void fadeOutTouchOverlay() {
		fadeOutAnimator.start();
    	foregroundIsVisible = false;
	}

	private void showTouchOverlay() {
		fadeOutAnimator.stop();
		foregroundAlphaLevel = 1.0f;
    	foregroundIsVisible = true;
		invalidate();
	}

	private void setForegroundAlphaLevel(float level) {
		this.foregroundAlphaLevel = level;
		invalidate();
	}

	private static class FadeOutAnimator extends Animator<ShadowImageView> {
		private float level;

		public FadeOutAnimator(ShadowImageView callback) {
			super(callback);
		}

		@Override
		protected void onStart() {
			level = 1;
		}

		@Override
		protected boolean onFrame(ShadowImageView callback, float deltaTime) {
			// speed is 1 / 0.4 = 2.5 level units per unit of deltaTime; a deltaTime of 0.1 lowers
			// the level by 0.25.
			final float speed = 1f / (HIDE_OVERLAY_DURATION / 1000f);
			final float dl = -speed * deltaTime;
			final float levelTemp = level + dl;
	    	boolean stopAnimatin;
	    	// The level is clamped at 0, and true is returned only then, which ends the fade on
	    	// that frame.
	    	if (levelTemp <= 0) {
	    		level = 0;
	    		stopAnimatin = true;
	    	} else {
	    		level = levelTemp;
	    		stopAnimatin = false;
	    	}
	    	callback.setForegroundAlphaLevel(level);
			return stopAnimatin;
		}
	}
}
