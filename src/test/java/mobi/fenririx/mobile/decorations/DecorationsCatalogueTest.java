/*
 * Checks the decorations catalogue after a first sync that runs with no network. seed() runs
 * DecorationsSyncTask with an HTTP client whose every execute throws UnknownHostException, waits
 * for the task to report that failure, and wraps the same database in a Decorations. The first
 * test reads effects, circles, groups, filters, frames and hearts out of that catalogue. The
 * second edits a frame row so its preview must come from a file, and runs CorruptionCheckTask
 * through check(), which waits on the looper for its count.
 */
package mobi.fenririx.mobile.decorations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.async.ProgressAsyncTask;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The decorations catalogue: built-in effects plus what the first sync seeds from res/raw/decorations. */
@RunWith(RobolectricTestRunner.class)
public class DecorationsCatalogueTest {

	/**
	 * Drops the app's singletons before each test, so AppImpl.from builds its objects again rather
	 * than reusing those of an earlier test.
	 */
	@Before
	public void freshApp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}


	/** Runs the first sync on a device with no network: the seed is stored, the server check fails. */
	public static Decorations seed(Context context) throws InterruptedException {
		// The sync task and the returned Decorations share this one database, so what the task
		// wrote is what the catalogue reads.
		SQLiteDatabase db = AppImpl.from(context).db();
		// Every request fails before anything is sent, as on a device with no connection; the
		// seeded rows checked by the tests are still written.
		DefaultHttpClient offline = new DefaultHttpClient() {
			@Override
			public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
				// UnknownHostException is an IOException, so the sync task ends with it and
				// reports it through onFinish.
				throw new UnknownHostException(request.getURI().getHost());
			}
		};
		// Holds the exception reported by onFinish; the wait below ends once it is non-null.
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		new DecorationsSyncTask(context, offline, db).execute(new ProgressAsyncTask.Callback<Void, Void>() {
			@Override
			public void onProgress(ProgressAsyncTask<Void, Void> task, Void progress) {
			}

			@Override
			public void onFinish(ProgressAsyncTask<Void, Void> task, Void result, Throwable exception) {
				failure.set(exception);
			}
		});
		// Lets the looper run queued work until the task's callback has stored its exception.
		Looping.idleUntil(() -> failure.get() != null);
		// Only the offline failure is accepted; any other exception means the sync broke
		// elsewhere.
		assertTrue(failure.get() instanceof UnknownHostException);
		return new Decorations(db);
	}

	@Test
	public void catalogueListsBuiltInEffectsAndTheSeedsGroups() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		Decorations decorations = seed(context);
		// Version 0: only the seed is present, since the server never answered.
		assertEquals(0, decorations.getVersion(context));

		Map<Integer, Effect> effects = decorations.getEffects();
		// Each listed id must be among the effects the catalogue reports.
		for (int id : new int[] {20, 26, 31, 46, 61, 63, 66, 70, 74, 76, 79}) {
			assertTrue("effect " + id, effects.containsKey(id));
		}
		assertTrue(decorations.getCircles().containsKey(1010));
		assertEquals(R.string.effect_none, Decorations.cameraEffect.titleResId);

		Map<Long, Group> groups = decorations.getGroups();
		// The seed's groups form a chain: group 3's parent is 2, whose parent is 1.
		assertEquals("Glows", groups.get(1L).title);
		assertEquals(1, groups.get(2L).parent);
		assertEquals(2, groups.get(3L).parent);
		assertEquals(1L, decorations.getFilters().get(101).group);
		assertTrue(decorations.getFilters().containsKey(102));
		Frame film = decorations.getFrames().get(202);
		assertTrue(film.isCompound());
		assertEquals(Frame.Shadow.OUTER, film.shadowType);
		assertEquals("fonts/segoeprb.ttf", decorations.getFrames().get(201).typeface);
		assertTrue(decorations.getHearts().get(302).shaderSrc.contains("supTex"));
		// Nothing has been bought, so there are no paid packs and frame 201 is not locked.
		assertEquals(0, decorations.getPayedPacks().size());
		assertFalse(decorations.isLocked(context, 201));
	}

	@Test
	public void corruptionCheckFindsAMissingDecorationFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Decorations decorations = seed(context);
		// Right after the seed every decoration's files are present, so the count is zero.
		assertEquals(Integer.valueOf(0), check(decorations));

		// A frame whose preview icon came from the server is a file, and that file is gone.
		ContentValues values = new ContentValues();
		values.putNull("icon_res_id");
		AppImpl.from(context).db().update("decorations", values, "_id = ?", new String[] {"201"});
		// The missing preview icon counts 3; in DecorationsSyncServerTest an image whose size does
		// not match counts 1.
		assertEquals(Integer.valueOf(3), check(decorations));

		// Once the file is back (a PNG), nothing is corrupted.
		File icon = new File(decorations.getFrames().get(201).getPreviewIconFileName());
		icon.getParentFile().mkdirs();
		// The bundled frame_classic_preview PNG is copied byte for byte, so the restored file is a
		// readable image.
		try (InputStream in = context.getResources().openRawResource(R.drawable.frame_classic_preview);
				FileOutputStream out = new FileOutputStream(icon)) {
			byte[] buffer = new byte[4096];
			// Copies in 4 KB chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		assertEquals(Integer.valueOf(0), check(decorations));
	}

	/**
	 * Runs CorruptionCheckTask and waits on the looper until its callback delivers the count; a
	 * reported exception fails the test inside onFinish.
	 */
	private static Integer check(Decorations decorations) throws InterruptedException {
		final AtomicReference<Integer> result = new AtomicReference<Integer>();
		new CorruptionCheckTask(decorations).execute(new CallbackAsyncTask.Callback<Integer>() {
			@Override
			public void onFinish(CallbackAsyncTask<Integer> worker, Integer found, Throwable exception) {
				assertNull(exception);
				result.set(found);
			}
		});
		Looping.idleUntil(() -> result.get() != null);
		return result.get();
	}
}
