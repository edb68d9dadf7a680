/*
 * Counts down on the handler's thread. start posts a COUNTDOWN_TICK at once with the elapsed
 * count, then one every tick milliseconds, and posts COUNTDOWN_END after length ticks. With length
 * 3 the ticks carry 0, 1 and 2, and the end follows about 3 seconds later.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;

final class DelayedShotSequence extends Handler {

	/**
	 * One event object is reused, so subscribers see its extra data change.
	 */
	private CameraEvent tickEvent = new CameraEvent(CameraEvent.COUNTDOWN_TICK);

	private int delay;

	private int elapsed;

	private int delayTick;
	
	public DelayedShotSequence() {
		super();
	}

	public void start(int length) {
		start(length, 1000);
	}

	public void start(int length, int tick) {
		removeMessages(0);

		delay = length;
		delayTick = tick;
		elapsed = 0;
		doTick();

	}
	public void stop(){
		removeMessages(0);
	}

	public void reset() {
		// The next handled message increments this to 0, restarting the count without cancelling
		// it.
		elapsed = -1;
	}

	@Override
	public void handleMessage(Message msg) {
		elapsed++;
		doTick();
	}

	private void doTick() {
		if (elapsed < delay) {

			tickEvent.setExtraData(elapsed);
			EventBus.getDefault().post(tickEvent);

			sendEmptyMessageDelayed(0, delayTick);
		} else {
			EventBus.getDefault().post(new CameraEvent(CameraEvent.COUNTDOWN_END));
			stop();
		}

	}




}
