/*
 * Drives a per-frame callback through an Android Handler. start resets the clock and posts a
 * runnable. On each pass the runnable measures the elapsed time, calls onFrame, and reposts
 * itself. The loop ends when onFrame returns true or the weakly held callback object has been
 * collected.
 */
package mobi.fenririx.common.ui;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class Animator<C> {
	private final Runnable frameCalculation = new Runnable() {
		@Override
		public void run() {
			C callback = callbackReference.get();
			if(callback!=null){
				long thisFrameTime = System.nanoTime();
				setCurrentFrameTime(thisFrameTime);
				// Converts nanoseconds to seconds, so a 16,666,667 ns gap gives about 0.0167.
				float timeDelta = (thisFrameTime - lastFrameTime) * 0.000000001F;
				lastFrameTime = thisFrameTime;
				boolean finished = onFrame(callback, timeDelta);
				if (finished) {
					stop();
				} else {
					handler.post(frameCalculation);
				}
			} else {
				stop();
			}
		}
	};
	/**
	 * Handler() binds to the Looper of the constructing thread, so every frame runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final WeakReference<C> callbackReference;
	private long startTime;
	private long currentFrameTime;
	private long lastFrameTime;
	
	public Animator(C callback){
		callbackReference = new WeakReference<C>(callback);
	}

	public final void start() {
		// Clears any pending frame first, so onStop runs even on the very first start.
		stop();
		onStart();
		startTime = System.nanoTime();
		lastFrameTime = startTime;
		handler.post(frameCalculation);
	}

	public final void stop() {
		onStop();
		// A null token removes every pending post, which ends the frame loop.
		handler.removeCallbacksAndMessages(null);
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	protected abstract boolean onFrame(C callback, float timeDelta);

	protected final long getStartTime() {
		return startTime;
	}

	protected final long getCurrentFrameTime() {
		return currentFrameTime;
	}

	private void setCurrentFrameTime(long currentFrameTime) {
		this.currentFrameTime = currentFrameTime;
	}

}
