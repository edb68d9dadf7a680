package mobi.fenririx.mobile.ui.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.camera.widget.CameraViewPager;
import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;

/**
 * Test helper: MainActivity on the camera page, as the README's start opens it, with the camera
 * opened and its preview running, and a user's touches on the screen.
 */
final class CameraPage {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final PreviewLayout preview;
	final CameraViewPager pager;
	/**
	 * Registered on EventBus only when the page starts a new process.
	 */
	final CameraEvents events = new CameraEvents();

	CameraPage(Intent intent) throws ReflectiveOperationException, InterruptedException {
		this(intent, true);
	}

	/** With newProcess false, the screen opens in the process (EventBus included) that earlier pages left. */
	CameraPage(Intent intent, boolean newProcess) throws ReflectiveOperationException, InterruptedException {
		if (newProcess) {
			// A new process's state: the activities of earlier tests stay subscribed to the old EventBus.
			AppSingletons.reset();
			EventBus.getDefault().register(events);
		} else {
			// In the same process the earlier page's camera is still in last; clearing it makes
			// the wait below see this page's camera.
			DeviceCamera.last = null;
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		Looping.idleUntil(() -> DeviceCamera.last != null);
		preview = activity.findViewById(R.id.preview_layout);
		pager = activity.findViewById(R.id.page_flipper);
		// GLSurfaceView never calls its renderer here: this thread plays the device's GL thread
		// creating the surface, which makes the camera texture the preview goes to.
		Thread gl = new Thread(() -> preview.surfaceView.renderer.onSurfaceCreated(null, null));
		gl.start();
		// Joined so the camera texture exists before waiting for the preview.
		gl.join();
		Looping.idleUntil(() -> camera().isPreviewing());
	}

	/**
	 * Lets time pass on the main thread, a frame at a time, until cond holds; each frame draws the
	 * window, as the screen would (the pager's scrolls move on draws).
	 */
	void waitFor(BooleanSupplier cond) throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		// Needs the window laid out: Bitmap.createBitmap throws on a width or height of 0.
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		Looping.idleUntil(() -> {
			// 16 ms per frame, about 60 frames a second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(screen);
			return cond.getAsBoolean();
		});
	}

	static ShadowCamera camera() {
		return Shadow.extract(DeviceCamera.last);
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) throws InterruptedException {
		view(id).performClick();
		Looping.idleUntil(() -> true);
	}

	/** A finger on the square preview (screen 320x470: the square runs from y 50 to 370). */
	void tap() {
		// x 160, y 200 lies inside the square, which runs from y 50 to y 370.
		touch(MotionEvent.ACTION_DOWN, 0, 160, 200);
		touch(MotionEvent.ACTION_UP, 50, 160, 200);
	}

	void swipe(float fromY, float toY, float fromX, float toX) {
		touch(MotionEvent.ACTION_DOWN, 0, fromX, fromY);
		// One move at the halfway point, so the gesture has a direction before the finger lifts.
		touch(MotionEvent.ACTION_MOVE, 20, (fromX + toX) / 2, (fromY + toY) / 2);
		touch(MotionEvent.ACTION_UP, 40, toX, toY);
	}

	private long downTime;

	private void touch(int action, long after, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// All events of one gesture share the down time; each event's time is after
			// milliseconds past it.
			downTime = now;
		}
		MotionEvent e = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}
}
