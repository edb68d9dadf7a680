/*
 * Exercises ShareLinkService through ShareUtils.createLinkForSharing, which returns a link at once
 * and asks for a service start that the tests capture from the application shadow and then run.
 * The server is built per test over a temporary folder but started only where a test needs it, so
 * a test that leaves it stopped sees the upload fail. After each run the tests check the app's
 * auth state, the service's serialized queue file, the JPEGs the server stored and, after a
 * failure, the retry count and the alarm that restarts the service.
 */
package mobi.fenririx.mobile.model.sharelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.List;

import mobi.fenririx.Looping;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.ui.conversation.SentLinksActivity;
import mobi.fenririx.mobile.ui.dialogs.share.ShareUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import server.Server;

/** A shared link: the link at once, ShareLinkService's upload (with a device login), its retry and its saved queue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLinkTest {
	/**
	 * Gives each test a new server data folder, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private File data;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		// The server is built but not started here; each test starts it itself, and the retry test
		// starts it only after the first run has failed.
		data = tmp.newFolder();
		server = new Server(data);
	}

	@After
	public void tearDown() {
		// Called after every test, including one whose server started late.
		server.stop();
	}

	/** A picture of the given size, as the share dialog hands over. */
	private Uri picture(int width, int height) throws Exception {
		// One opaque color over the whole bitmap, written to the cache as shared.jpg; each call
		// overwrites that same file.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		File file = new File(app.getCacheDir(), "shared.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	/** ShareUtils' link, and the service start it asked for. */
	private Intent share(String[] link, int width, int height) throws Exception {
		// The link comes back synchronously through link[0], so the caller has it beside the
		// returned intent.
		link[0] = ShareUtils.createLinkForSharing(app, picture(width, height), 5);
		// The next service start recorded by the application shadow, which must target
		// ShareLinkService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShareLinkService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private static ServiceController<ShareLinkService> run(Intent intent) throws InterruptedException {
		// Builds, creates and starts the service, then idles the main looper until it stops
		// itself; the controller is returned so a caller can destroy that instance.
		ServiceController<ShareLinkService> service = Robolectric.buildService(ShareLinkService.class, intent).create().startCommand(0, 1);
		Looping.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	@SuppressWarnings("unchecked")
	private List<ShareLinkTaskParams> savedQueue() throws Exception {
		// The queue is read as a Java-serialized object; the unchecked cast assumes it is a list
		// of task params.
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("share_link_tasks.dat"))) {
			return (List<ShareLinkTaskParams>) in.readObject();
		}
	}

	@Test
	public void linkIsUploadedWithADeviceLoginAndListedInSentLinks() throws Exception {
		server.start();
		String[] link = new String[1];
		Intent intent = share(link, 300, 200);
		// The link is there before anything is uploaded.
		assertTrue(link[0], link[0].startsWith("http://share.example/i/"));
		// The id is what follows the prefix, and the service intent must carry that same id.
		String linkId = link[0].substring("http://share.example/i/".length());
		assertEquals(linkId, intent.getStringExtra(ShareLinkService.EXTRA_LINK_ID));
		assertEquals(864000, intent.getIntExtra(ShareLinkService.EXTRA_LIFE_TIME, 0));

		run(intent);
		Auth auth = App.getAuthStatic();
		// The run logged in a device user with a positive id and a PHPSESSID session cookie.
		assertTrue(auth.isPhantomLoggedIn());
		assertTrue(auth.getUserId() > 0);
		assertEquals("PHPSESSID", auth.getCookie().getName());
		// An empty saved queue after a successful upload.
		assertTrue(savedQueue().isEmpty());
		// Exactly one _n.jpg under the server's uploads/cards: one upload.
		File[] cards = new File(data, "uploads/cards").listFiles((dir, name) -> name.endsWith("_n.jpg"));
		assertEquals(1, cards.length);

		// The device user's sent links show it, under its link id.
		ActivityController<SentLinksActivity> sent = Robolectric.buildActivity(SentLinksActivity.class).setup();
		// The list inside the pull-to-refresh view; its adapter fills later, so the wait holds
		// until it has one item.
		ListView list = ((PullToRefreshListView) sent.get().findViewById(R.id.feed_pullToRefresh)).getRefreshableView();
		Looping.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		BCConversation conversation = (BCConversation) list.getAdapter().getItem(0);
		assertEquals(linkId, conversation.invites.get(0).inviteKey);
		assertNotNull(conversation.cover);
		// Takes the activity through its remaining lifecycle.
		sent.pause().stop().destroy();
	}

	@Test
	public void failedUploadIsRetriedFromTheSavedQueue() throws Exception {
		// No server: the upload fails, stays queued on disk, and a retry alarm is set.
		String[] link = new String[1];
		// The server was never started, so this run's upload fails.
		ServiceController<ShareLinkService> first = run(share(link, 300, 200));
		assertEquals(1, savedQueue().size());
		// The saved task keeps the path of the picture handed to the share.
		assertEquals(new File(app.getCacheDir(), "shared.jpg").getPath(), savedQueue().get(0).photoUri.getPath());
		// The preferences record one retry.
		assertEquals(1, app.getSharedPreferences(ShareLinkService.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getInt(ShareLinkService.RETRY, 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm's PendingIntent holds the retry intent, which is then run
		// directly.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Intent retry = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ShareLinkService.ACTION_RETRY, retry.getAction());
		// The failed service is destroyed before a new one reads the queue.
		first.destroy();

		// The alarm starts a new service, which reads the queue back and sends it.
		server.start();
		run(retry);
		assertTrue(savedQueue().isEmpty());
		assertTrue(App.getAuthStatic().isPhantomLoggedIn());
		// One card stored on the server, sent from the queue read back from disk.
		assertEquals(1, new File(data, "uploads/cards").listFiles((dir, name) -> name.endsWith("_n.jpg")).length);
	}

	@Test
	public void uploadKeepsTheUsersPictureAndLeavesNoTemporaryCopy() throws Exception {
		server.start();
		String[] link = new String[1];
		// A 640x640 picture is sent from its own file, which stays the user's.
		run(share(link, 640, 640));
		// The 640x640 original is still in the cache after the upload.
		assertTrue(new File(app.getCacheDir(), "shared.jpg").exists());
		// Any other size goes through a temporary copy, which is gone afterwards.
		run(share(link, 300, 200));
		// Two uploads in all, one per share.
		assertEquals(2, new File(data, "uploads/cards").listFiles((dir, name) -> name.endsWith("_n.jpg")).length);
		// No .tmp file is left in the app cache folder.
		assertEquals(0, new File(FileDir.cache()).listFiles((dir, name) -> name.endsWith(".tmp")).length);
	}
}
