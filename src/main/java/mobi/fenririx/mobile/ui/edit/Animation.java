/*
 * Runs a frame-paced tween of one float on the Handler's own thread. start posts message 0 to
 * itself, and each handled message moves the value a step, re-posts itself and reports the value
 * to a weakly held Callback. This repeats until the target or the duration is reached. stop
 * cancels pending frames and signals completion, and a finished run also ends through stop.
 */
package mobi.fenririx.mobile.ui.edit;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class Animation extends Handler {
    private float animatedProperty;
    private float animateTo;
    private float animationDuration;
    /**
     * Held weakly, so the Handler does not keep the callback alive; once it is collected, frames
     * still run but nothing is reported.
     */
    private final WeakReference<Callback> callbackReference;
    private long startAnimationTime;
    private float animatedPropertyDelta;
    private long lastFrameTime;

    public interface Callback {
        void onAnimatedPropertyChanged(float value);

        void onAnimationComplete();
    }

    public Animation(Callback callback) {
        this.callbackReference = new WeakReference<Callback>(callback);
        animatedPropertyDelta = -1;
    }

    public void start(float animatedProperty, float animateTo, float animationDuration) {
        // Cancels the frames of any previous run, so only one chain of messages is active at a
        // time.
        removeMessages(0);
        this.animatedProperty = animatedProperty;
        this.animateTo = animateTo;
        this.animationDuration = animationDuration;
        startAnimationTime = System.nanoTime();
        lastFrameTime = System.nanoTime();
        sendMessage(obtainMessage(0));
    }

    public void stop() {
        removeMessages(0);
        Callback callback = callbackReference.get();
        if (callback != null) {
            callback.onAnimationComplete();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Callback callback = callbackReference.get();
        long currentTime = System.nanoTime();
        // Nanoseconds times 1e-8 gives units of 100 ms, so a duration of 5.0 lasts half a second.
        float totalTimeDelta = (currentTime - startAnimationTime) * 0.00000001f;
        float frameTimeDelta = (currentTime - lastFrameTime) * 0.00000001f;
        if (totalTimeDelta < animationDuration) {
            // Spreads the remaining distance over the frames likely left at the last frame gap.
            // With duration 5, 1 unit elapsed and a 0.16 gap, 25 frames remain, so this step
            // covers 1/25 of the distance.
            float estimatedFramesNumber = (animationDuration - totalTimeDelta) / frameTimeDelta;
            animatedPropertyDelta = (animateTo - animatedProperty) / estimatedFramesNumber;
            animatedProperty += animatedPropertyDelta;
            if (animatedPropertyDelta > 0) {
                if (animatedProperty > animateTo) {
                    animatedProperty = animateTo;
                }
            } else {
                if (animatedProperty < animateTo) {
                    animatedProperty = animateTo;
                }
            }
            // Reaching the target ends through stop, so the final value arrives only as
            // onAnimationComplete, never through onAnimatedPropertyChanged.
            if (Math.abs(animatedProperty - animateTo) < 0.0001) {
                stop();
            } else {
                lastFrameTime = System.nanoTime();
                sendMessage(obtainMessage(0));
                if (callback != null) {
                    callback.onAnimatedPropertyChanged(animatedProperty);
                }
            }

        } else {
            stop();
        }
    }
}
