/*
 * Drives PostCardService through Robolectric with intents that add, kick, retry or remove queued
 * cards, against a local Server whose data folder the tests read afterwards. Each run call builds
 * and starts the service for one intent and waits until it stops itself, so one request finishes
 * before the next begins. Handlers created in setup append every CardPosted, CardPostFailed and
 * PostProgress message they handle to the shared received list. The queue table is read straight
 * from the app database through rows, to check which cards are left and with what status.
 */
package mobi.fenririx.mobile.model.card.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import mobi.fenririx.Looping;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.DecorationsCatalogueTest;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The card upload queue: PostCardService and its AsyncWorker posting queued cards to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostCardQueueServerTest {
	/**
	 * Holds the three handlers created in setup for the life of the test instance.
	 */
	private final List<Handler<?>> handlers = new ArrayList<>();
	/**
	 * Every handled message in arrival order; last and the stream filters search it, and the retry
	 * step clears it so only later messages count.
	 */
	private final List<Message> received = new ArrayList<>();
	private Application app;
	private Server server;
	/**
	 * The server's uploads folder: a posted card is stored as cards/<id>.properties and
	 * cards/<id>_n.jpg, and a plain file at this path makes the server answer 500.
	 */
	private File uploads;

	@Before
	public void startServer() throws Exception {
		// Resets app singletons so no state carries over from an earlier test.
		AppSingletons.reset();
		app = RuntimeEnvironment.getApplication();
		// A fresh temporary data folder per test, so uploads from earlier tests never show up
		// here.
		File data = Files.createTempDirectory("server-data").toFile();
		uploads = new File(data, "uploads");
		server = new Server(data);
		server.start();
		// One handler per message type; the unchecked cast lets one anonymous class serve all
		// three.
		for (Class<? extends Message> type : List.of(CardPosted.class, CardPostFailed.class, PostProgress.class)) {
			handlers.add(new Handler<Message>((Class<Message>) type) {
				@Override
				protected void handle(Message message) {
					received.add(message);
				}
			});
		}
		// The media provider must be running before the first test queries MediaStore for the
		// saved card.
		GalleryPictures.startMediaProvider();
		DecorationsCatalogueTest.seed(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void queuedCardArrivesWithItsFileAndFieldsAndLeavesTheQueue() throws Exception {
		CardData card = card();
		card.caption = "Hello there";
		card.withCaption = true;
		card.frame = 201;
		String key = UUID.randomUUID().toString();
		// As EditPictureActivity.proceedShare queues it: share on, save to the camera roll with location.
		run(add(card, new PostCardParams(true, true, true), key));

		// The last CardPosted; its requestKey echoes the request_id extra, and postedCardId names
		// the files the server wrote.
		CardPosted posted = (CardPosted) last(CardPosted.class);
		assertEquals(key, posted.requestKey);
		// The server keeps the posted form fields as a properties file named after the card id.
		Properties fields = new Properties();
		try (FileInputStream in = new FileInputStream(new File(uploads, "cards/" + posted.postedCardId + ".properties"))) {
			fields.load(in);
		}
		// Caption maps to title, frame 201 to frame_id, the share flag to do_share as 1, and the
		// request key and package name are sent as well.
		assertEquals("Hello there", fields.getProperty("title"));
		assertEquals("processed", fields.getProperty("type"));
		assertEquals("201", fields.getProperty("frame_id"));
		assertEquals("1", fields.getProperty("do_share"));
		assertEquals(key, fields.getProperty("request_key"));
		assertEquals(app.getPackageName(), fields.getProperty("source_app"));
		// The rendered card, kept in the camera roll folder and in the media store, is what was uploaded.
		File saved = new File(posted.fileName);
		// A plain string comparison of File.getParent with CARDS_FOLDER, so the saved file sits
		// directly in that folder.
		assertEquals(CardsUtils.CARDS_FOLDER, saved.getParent());
		// Byte-for-byte equal: the server's _n.jpg is the same render that was saved locally.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(uploads, "cards/" + posted.postedCardId + "_n.jpg").toPath()));
		// Exactly one media store row has the saved path in its DATA column.
		try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] {saved.getPath()}, null)) {
			assertEquals(1, row.getCount());
		}
		PostProgress progress = (PostProgress) last(PostProgress.class);
		// A positive total and transferred at least total show the last progress report came at
		// the end of the upload.
		assertTrue(progress.total > 0);
		assertTrue(progress.transferred >= progress.total);
		// An empty table shows a posted card is deleted from the queue.
		assertEquals(0, rows().size());
	}

	@Test
	public void serverErrorKeepsTheCardAsFailedUntilRetriedOrRemoved() throws Exception {
		// The server can't store uploads: it answers 500.
		assertTrue(uploads.createNewFile());
		String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
		// Both cards are queued with every flag off, and each run ends in a failure.
		run(add(card(), new PostCardParams(false, false, false), first));
		run(add(card(), new PostCardParams(false, false, false), second));
		// The first failure belongs to the first card and the last to the second, so failures come
		// in queue order.
		assertEquals(first, ((CardPostFailed) received.stream().filter(m -> m instanceof CardPostFailed).findFirst().get()).requestKey);
		assertEquals(second, ((CardPostFailed) last(CardPostFailed.class)).requestKey);
		assertEquals(app.getString(R.string.post_card_fail), ShadowToast.getTextOfLatestToast());
		// rows sorts by _ID, so index 0 is the first card and index 1 the second.
		List<long[]> failed = rows();
		assertEquals(2, failed.size());
		assertEquals(QueuedCards.STATUS_SEND_FAILED, failed.get(0)[1]);
		assertEquals(QueuedCards.STATUS_SEND_FAILED, failed.get(1)[1]);
		// A kick (MainActivity's launcher start) leaves failed cards alone.
		run(new Intent(app, PostCardService.class).putExtra("action", PostCardService.ACTION_KICK_START));
		// Still two rows after the kick, neither sent nor dropped.
		assertEquals(2, rows().size());

		// The server works again: the first is retried and arrives, the second removed.
		assertTrue(uploads.delete());
		// Cleared so the checks below see only messages from the retry and the removal.
		received.clear();
		// The retry names its row by the id read from the table, passed as a long extra.
		run(new Intent(app, PostCardService.class).putExtra("action", PostCardService.ACTION_RETRY).putExtra("id", failed.get(0)[0]));
		assertEquals(first, ((CardPosted) last(CardPosted.class)).requestKey);
		run(new Intent(app, PostCardService.class).putExtra("action", PostCardService.ACTION_REMOVE).putExtra("id", failed.get(1)[0]));
		assertEquals(0, rows().size());
		// No failure after the clear: the retried card went through and the removal reported none.
		assertFalse(received.stream().anyMatch(m -> m instanceof CardPostFailed));
	}

	/**
	 * Builds an ACTION_ADD intent; the key under request_id is what comes back as requestKey in
	 * the result messages.
	 */
	private Intent add(CardData card, PostCardParams params, String key) {
		return new Intent(app, PostCardService.class).putExtra("action", PostCardService.ACTION_ADD)
				.putExtra("card", card).putExtra("params", params).putExtra("request_id", key);
	}

	/** Creates and starts the service as Android does for this intent, and waits until it stops itself. */
	private static void run(Intent intent) throws InterruptedException {
		// Start id 1 with no flags; idleUntil then runs the main looper until the shadow reports
		// stopSelf, so anything after run sees the finished work.
		PostCardService service = Robolectric.buildService(PostCardService.class, intent).create().startCommand(0, 1).get();
		Looping.idleUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Scans all of received and keeps the last match; fails with the type's simple name when none
	 * arrived.
	 */
	private Message last(Class<?> type) {
		Message found = null;
		for (Message m : received) {
			if (type.isInstance(m)) {
				found = m;
			}
		}
		assertNotNull(type.getSimpleName(), found);
		return found;
	}

	/** The queue's rows: id and status. */
	private List<long[]> rows() {
		// Each entry is {id, status}, in ascending _ID order, read straight from the app database.
		List<long[]> rows = new ArrayList<>();
		try (Cursor c = AppImpl.from(app).db().query(QueuedCards.TABLE, new String[] {QueuedCards._ID, QueuedCards.STATUS}, null, null, null, null, QueuedCards._ID)) {
			while (c.moveToNext()) {
				rows.add(new long[] {c.getLong(0), c.getLong(1)});
			}
		}
		return rows;
	}

	/**
	 * Writes an 800x600 blue JPEG to the cache as photo.jpg, overwriting any earlier one, and
	 * builds the card from its file URI.
	 */
	private CardData card() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return CardsUtils.createCardFromUri(app, Uri.fromFile(photo));
	}
}
