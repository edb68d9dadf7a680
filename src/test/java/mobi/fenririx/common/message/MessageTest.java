/*
 * Tests the message dispatch: a posted message reaches the handlers registered for its class, and
 * a handler built without registering gets nothing until register is called. Posting from a thread
 * other than the main one throws IllegalStateException. The handlers are kept in a test field
 * because the dispatcher only holds weak references.
 */
package mobi.fenririx.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	// Held by the test so that the dispatcher's weak references stay alive.
	private final List<Handler<Ping>> handlers = new ArrayList<>();

	static class Ping extends Message {
		final int value;

		Ping(int value) {
			this.value = value;
		}
	}

	static class LoudPing extends Ping {
		LoudPing() {
			super(-1);
		}
	}

	@Test
	public void postedMessageReachesItsRegisteredHandlersOnly() {
		final List<Integer> received = new ArrayList<>();
		// This constructor registers the handler straight away, unlike the one taking false below.
		handlers.add(new Handler<Ping>(Ping.class) {
			@Override
			protected void handle(Ping message) {
				received.add(message.value);
			}
		});
		final List<Integer> late = new ArrayList<>();
		Handler<Ping> notYetRegistered = new Handler<Ping>(Ping.class, false) {
			@Override
			protected void handle(Ping message) {
				late.add(message.value);
			}
		};

		new Ping(1).post();
		// A LoudPing reaches no Ping handler: received stays [1, 2] without its -1.
		new LoudPing().post();
		handlers.add(notYetRegistered);
		notYetRegistered.register();
		// Sent after register, so both handlers get it, while the late one missed Ping 1.
		new Ping(2).post();

		assertEquals(List.of(1, 2), received);
		assertEquals(List.of(2), late);
	}

	@Test
	public void postFromAnotherThreadThrows() throws InterruptedException {
		final AtomicReference<Throwable> thrown = new AtomicReference<>();
		// Posting from a plain background thread must fail; the error is caught there and checked
		// after join.
		Thread thread = new Thread(() -> {
			try {
				new Ping(3).post();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		thread.start();
		thread.join();
		assertTrue(thrown.get() instanceof IllegalStateException);
	}
}
