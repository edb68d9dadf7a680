/*
 * Runs DecorationsSyncService against a local Server whose data directory holds a decorations tree
 * of group and item folders such as filters/50_glows/501_glow, each with preview.png and image.png
 * written by png(). run() starts the service the way Android would, waits until its Binder reports
 * the run has ended, and checks the service stopped itself. check() runs CorruptionCheckTask and
 * waits for its count, and nextAlarm() reads the next alarm the service scheduled. The tests cover
 * the first sync from the launcher, an update to a newer file, a restore of a lost file, a
 * catalogue size the file does not have, and the retry delay after failures.
 */
package mobi.fenririx.mobile.decorations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import mobi.fenririx.Looping;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.AppImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import server.Server;

/** The decorations sync run by DecorationsSyncService against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class DecorationsSyncServerTest {
	/**
	 * The Handler added in startServer counts each DecorationsUpdated message into updates.
	 */
	private final List<Handler<DecorationsSyncService.DecorationsUpdated>> handlers = new ArrayList<>();
	private Server server;
	/**
	 * Root of the server's decorations tree; each test writes its groups and items under it before
	 * a sync.
	 */
	private File packs;
	private int updates;

	@Before
	public void startServer() throws Exception {
		AppSingletons.reset();
		// A new temp directory per test, so no files from an earlier test's catalogue remain.
		File data = Files.createTempDirectory("server-data").toFile();
		packs = new File(data, "decorations");
		server = new Server(data);
		server.start();
		handlers.add(new Handler<DecorationsSyncService.DecorationsUpdated>(DecorationsSyncService.DecorationsUpdated.class) {
			@Override
			protected void handle(DecorationsSyncService.DecorationsUpdated message) {
				updates++;
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherStartSyncsANewGroupAndAHigherVersionUpdatesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The number in each folder name becomes the id: group 50 named glows and filter 501, as
		// the asserts below show.
		File group = new File(packs, "filters/50_glows");
		png(new File(group, "preview.png"), 40);
		File item = new File(group, "501_glow");
		png(new File(item, "preview.png"), 20);
		png(new File(item, "image.png"), 64);

		// The launcher start: MainActivity asks for the post queue and the sync; Android runs them.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// setup() takes the activity through create, start and resume, which is where it asks for
		// the sync.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Intent sync = null;
		// Drains every service start the launcher caused and keeps the DecorationsSyncService one;
		// the others are not run.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(DecorationsSyncService.class.getName())) {
				sync = started;
			}
		}
		assertNotNull(sync);
		run(sync);
		main.pause().stop().destroy();

		// A new Decorations reads what the service wrote into the app database.
		Decorations decorations = new Decorations(AppImpl.from(app).db());
		assertTrue(decorations.getVersion(app) > 0);
		assertTrue(updates >= 2); // the seed, then the server's catalogue
		Group glows = decorations.getGroups().get(50L);
		assertEquals("glows", glows.name);
		assertNull(decorations.getGroups().get(1L)); // the seed's groups the server no longer lists
		Filter glow = decorations.getFilters().get(501);
		assertEquals(50L, glow.group);
		// The downloaded image equals the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(item, "image.png").toPath()), Files.readAllBytes(new File(glow.getImageFileName()).toPath()));
		assertTrue(CardDecoration.hasImage(glow.getPreviewIconFileName(), glow.previewIconSize));
		assertTrue(CardDecoration.hasImage(glows.getPreviewIconFileName(), 0));
		assertEquals(Integer.valueOf(0), check(decorations));
		// Success: the next check is in 12 hours.
		assertEquals(12 * AlarmManager.INTERVAL_HOUR, nextAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);

		// The server's image changes: a higher version, downloaded to a new file.
		png(new File(item, "image.png"), 80);
		// Sets the modification time 100 seconds ahead, so the rewritten file cannot share the old
		// file's time.
		new File(item, "image.png").setLastModified(System.currentTimeMillis() + 100_000);
		// Version before the second run, to show the run raises it.
		int version = decorations.getVersion(app);
		run(new Intent(app, DecorationsSyncService.class));
		// Read from a new Decorations, because glow still holds the old row's values.
		Filter updated = new Decorations(AppImpl.from(app).db()).getFilters().get(501);
		assertTrue(updated.imageVersion > glow.imageVersion);
		assertTrue(decorations.getVersion(app) > version);
		// The new content is found under updated's image file name.
		assertArrayEquals(Files.readAllBytes(new File(item, "image.png").toPath()), Files.readAllBytes(new File(updated.getImageFileName()).toPath()));
	}

	@Test
	public void badSizeIsCorruptionAndARestoreRunFetchesMissingFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		png(new File(packs, "filters/50_glows/preview.png"), 40);
		png(new File(packs, "frames/60_borders/preview.png"), 40);
		File item = new File(packs, "filters/50_glows/501_glow");
		png(new File(item, "preview.png"), 20);
		png(new File(item, "image.png"), 64);
		File frame = new File(packs, "frames/60_borders/601_wide");
		png(new File(frame, "preview.png"), 20);
		png(new File(frame, "image.png"), 64);
		// A plain start of the service, without the launcher.
		run(new Intent(app, DecorationsSyncService.class));
		Decorations decorations = new Decorations(AppImpl.from(app).db());
		// Both groups and items arrived whole, so nothing is counted.
		assertEquals(Integer.valueOf(0), check(decorations));

		// A file lost on the device: the check finds it, the restore run (as EditPictureActivity starts it) fetches it again.
		Frame wide = decorations.getFrames().get(601);
		// Deletes the frame's top image file on the device; the check then counts 3.
		assertTrue(new File(wide.getTopImageFileName()).delete());
		assertEquals(Integer.valueOf(3), check(decorations));
		// MODE restore makes the run fetch the files the device lacks.
		run(new Intent(app, DecorationsSyncService.class).putExtra("MODE", "restore"));
		assertEquals(Integer.valueOf(0), check(decorations));

		// The catalogue names a size the file doesn't have: the download is not taken as the image.
		png(new File(item, "image.png"), 72);
		Files.write(new File(item, "item.properties").toPath(), "image_size=100\n".getBytes());
		new File(item, "image.png").setLastModified(System.currentTimeMillis() + 100_000);
		run(new Intent(app, DecorationsSyncService.class));
		Filter glow = new Decorations(AppImpl.from(app).db()).getFilters().get(501);
		// The size from item.properties is stored as given.
		assertEquals(100, glow.imageSize);
		assertTrue(new File(glow.getImageFileName()).isFile());
		// The downloaded file exists but does not pass hasImage against size 100, and the check
		// counts it as 1.
		assertFalse(CardDecoration.hasImage(glow.getImageFileName(), glow.imageSize));
		assertEquals(Integer.valueOf(1), check(decorations));
	}

	@Test
	public void failedSyncSchedulesARetryThatDoublesItsDelay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A first successful run, so the failure below follows a success.
		run(new Intent(app, DecorationsSyncService.class));
		server.stop();
		// A failure after a success retries after a minute; the alarm's own start keeps the count, so the next waits 2.
		run(new Intent(app, DecorationsSyncService.class));
		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		// A tolerance of 1000 ms covers the time between scheduling and reading the clock.
		assertEquals(60_000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
		// Firing the alarm starts the service through its PendingIntent; that start is then run as
		// Android would run it.
		alarm.operation.send();
		Intent retry = shadowOf(app).getNextStartedService();
		// EXTRA_KEEP_TIMEOUT marks the alarm's start, so the service keeps its delay count instead
		// of resetting it.
		assertTrue(retry.getBooleanExtra(DecorationsSyncService.EXTRA_KEEP_TIMEOUT, false));
		run(retry);
		// Second failure in a row: the 60 s delay doubles to 120 s.
		assertEquals(120_000, nextAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);
		// A user's start resets it.
		run(new Intent(app, DecorationsSyncService.class));
		// A start without the extra resets the delay to 60 s.
		assertEquals(60_000, nextAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);
	}

	/** Creates and starts the service as Android does for this intent, and waits for its run to end. */
	private static void run(Intent intent) throws InterruptedException {
		// startCommand(0, 1) passes flags 0 and start id 1.
		DecorationsSyncService service = Robolectric.buildService(DecorationsSyncService.class, intent).create().startCommand(0, 1).get();
		// Binding with the same intent gives the service's Binder, whose isRunning tells when the
		// sync has ended.
		DecorationsSyncService.Binder binder = (DecorationsSyncService.Binder) service.onBind(intent);
		Looping.idleUntil(() -> !binder.isRunning());
		// The service must end itself after its run.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	/**
	 * Like DecorationsCatalogueTest.check, but a reported exception is not asserted here.
	 */
	private static Integer check(Decorations decorations) throws InterruptedException {
		AtomicReference<Integer> result = new AtomicReference<>();
		new CorruptionCheckTask(decorations).execute(new CallbackAsyncTask.Callback<Integer>() {
			@Override
			public void onFinish(CallbackAsyncTask<Integer> worker, Integer found, Throwable exception) {
				result.set(found);
			}
		});
		Looping.idleUntil(() -> result.get() != null);
		return result.get();
	}

	private static void png(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		// Writes the size into the first pixel's low byte with full alpha, so sizes up to 255 also
		// differ in pixel content.
		image.setRGB(0, 0, 0xFF000000 | size);
		ImageIO.write(image, "png", file);
	}
}
