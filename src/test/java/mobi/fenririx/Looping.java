package mobi.fenririx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper, as the UI thread would, while background work goes on. */
public final class Looping {
	private Looping() {
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Fails after 60000 ms; each pass sleeps 5 ms so workers can run, then drains the main
		// looper.
		long deadline = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
