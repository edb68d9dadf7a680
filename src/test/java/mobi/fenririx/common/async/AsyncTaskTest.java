/*
 * Tests the async task classes: callback tasks deliver a result or an exception on the main
 * thread, an abandoned task delivers nothing, a task can run only once, and progress reports
 * arrive on the main thread before the finish and in order. Tasks run in the background while
 * Looping.idleUntil runs the main looper until the expected callbacks have arrived.
 */
package mobi.fenririx.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static mobi.fenririx.Looping.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
	private final List<Object> results = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	/**
	 * Records the exception instead of the result when there is one, plus the thread each call ran
	 * on.
	 */
	private final CallbackAsyncTask.Callback<String> callback = (worker, result, exception) -> {
		threads.add(Thread.currentThread());
		results.add(exception != null ? exception : result);
	};

	@Test
	public void callbackTaskDeliversResultAndErrorOnTheMainThread() throws Exception {
		Async.taskFromCallable(() -> "done").execute(callback);
		final IllegalStateException failure = new IllegalStateException("boom");
		Async.<String>taskFromCallable(() -> {
			throw failure;
		}).execute(callback);
		// The two tasks may finish in either order, so the checks use contains.
		idleUntil(() -> results.size() == 2);

		assertTrue(results.contains("done"));
		assertTrue(results.contains(failure));
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		assertSame(Looper.getMainLooper().getThread(), threads.get(1));
	}

	@Test
	public void abandonedTaskDeliversNothingAndATaskRunsOnce() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		CallbackAsyncTask<String> task = Async.taskFromCallable(() -> {
			// Blocks until released so that abandon is called while the task is still running.
			release.await(5, TimeUnit.SECONDS);
			return "late";
		});
		task.execute(callback);
		task.abandon();
		release.countDown();
		// Once the marker's result has arrived, the extra sleep and idle give any late result from
		// the abandoned task time to be delivered too.
		CallbackAsyncTask<String> marker = Async.taskFromCallable(() -> "marker");
		marker.execute(callback);
		idleUntil(() -> results.contains("marker"));
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the marker means the abandoned task's "late" result was never delivered.
		assertEquals(List.of("marker"), results);

		try {
			marker.execute(callback);
			throw new AssertionError("second execute must throw");
		} catch (IllegalStateException expected) {
			// a task is single use
		}
	}

	@Test
	public void progressTaskReportsProgressThenFinishOnTheMainThread() throws Exception {
		final List<String> events = new ArrayList<>();
		ProgressAsyncTask<Integer, String> task = new ProgressAsyncTask<Integer, String>() {
			@Override
			protected String doTask() throws Exception {
				publishProgress(1);
				publishProgress(2);
				// Within the interval of the last publish: dropped.
				publishProgressIfNeeded(60000, 3);
				return "finished";
			}
		};
		task.execute(new ProgressAsyncTask.Callback<Integer, String>() {
			@Override
			public void onProgress(ProgressAsyncTask<Integer, String> t, Integer progress) {
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				events.add("progress " + progress);
			}

			@Override
			public void onFinish(ProgressAsyncTask<Integer, String> t, String result, Throwable e) {
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				assertNull(e);
				events.add(result);
			}
		});
		idleUntil(() -> events.contains("finished"));
		// Both progress reports arrive before the finish, in the order they were published.
		assertEquals(List.of("progress 1", "progress 2", "finished"), events);
	}
}
