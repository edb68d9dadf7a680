/*
 * Tests push handling against a local Server, started for each test on a temporary data folder.
 * Tests log in through Auth, register a GCM id, and hand messages straight to GcmIntentService.
 * Results are read from the NotificationManager shadow: the single notification's text, the intent
 * its content intent holds, and for picture messages the bitmap that arrives later. Server state
 * is read by reflection into private fields, and background work is awaited with Looping.idleUntil
 * or by idling the main looper.
 */
package mobi.fenririx.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.fenririx.Looping;
import mobi.fenririx.common.async.DefaultExecutor;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.conversation.SentLinksActivity;
import mobi.fenririx.mobile.ui.conversation.gallery.PicturesGalleryActivity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** Push: the registration id reaching the server, and delivered messages posting their notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GcmPushTest {
	/**
	 * A new folder for each test, removed afterwards, so one test's uploads and server data never
	 * appear in the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private File data;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// Resets before fetching the application, so App's database, HTTP client and Auth are
		// rebuilt for this test's App.
		AppSingletons.reset();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		data = tmp.newFolder();
		server = new Server(data);
		server.start();
	}

	@After
	public void tearDown() {
		// Runs even after a failed assertion, so the next test can start its own server.
		server.stop();
	}

	@Test
	public void startSendsTheIdToTheServerOnceWhenLoggedIn() throws Exception {
		logIn();
		// The push service hands over a (new) id after the login, which sent the old one.
		GCMRegistrar.register(app, "sender");
		String regId = GCMRegistrar.getRegistrationId(app);
		// The new id is not yet marked as sent, so the onCreate below must send it.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// Reruns the app's start steps on the same App, as a second launch would.
		app.onCreate();
		Looping.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		// The returned set is the server's own object, not a copy. Clearing it below empties the
		// server's record, so any later send would show up in it.
		Set<String> onServer = serverDeviceIds(AppImpl.from(app).auth().getUserId());
		assertTrue(onServer + " has " + regId, onServer.contains(regId));

		// Marked registered: the next start sends nothing.
		onServer.clear();
		app.onCreate();
		// Waits until DefaultExecutor has no running and no queued task, so any send the second
		// start scheduled there has already run.
		Looping.idleUntil(() -> DefaultExecutor.get().getActiveCount() == 0 && DefaultExecutor.get().getQueue().isEmpty());
		assertTrue(onServer.isEmpty());
	}

	@Test
	public void conversationMessageOpensTheConversationAndAnOpenListCountsIt() throws Exception {
		logIn();
		createConversation("Trip");
		ActivityController<SentLinksActivity> list = Robolectric.buildActivity(SentLinksActivity.class).setup();
		ListView listView = ((PullToRefreshListView) list.get().findViewById(R.id.feed_pullToRefresh)).getRefreshableView();
		// The list loads in the background. Exactly one item means the "Trip" conversation has
		// arrived.
		Looping.idleUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
		BCConversation conversation = (BCConversation) listView.getAdapter().getItem(0);
		// Read before delivery so the increment can be checked against it.
		int unread = conversation.newMessagesCount;

		deliver(new Intent().putExtra("CONVERSATION_ID", conversation.uid).putExtra("NOTIFICATION_MESSAGE", "New picture"));
		Notification notification = onlyNotification();
		assertEquals("New picture", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PicturesGalleryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(conversation.uid, open.getStringExtra(PicturesGalleryActivity.EXTRA_CONVERSATION_ID));
		assertTrue(open.getBooleanExtra("notifications", false));
		// isFinishing being false means the gallery stays open for the conversation id taken from
		// the notification.
		assertFalse(Robolectric.buildActivity(PicturesGalleryActivity.class, open).setup().get().isFinishing());

		// The broadcast reaches the open list: one more unread, the notification taken away.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The cast makes assertEquals compare two ints instead of an int and an object.
		assertEquals(unread + 1, (int) conversation.newMessagesCount);
		assertEquals("New picture", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// An invitation carries its type: the list reloads and shows the new conversation.
		createConversation("Party");
		// The id "x" names no conversation, so the reload checked below is driven by the type
		// extra.
		deliver(new Intent().putExtra("CONVERSATION_ID", "x").putExtra(SentLinksActivity.NOTIFICATION_TYPE, "conversation_new_invitation")
				.putExtra("NOTIFICATION_MESSAGE", "Invited"));
		assertEquals("conversation_new_invitation", shadowOf(onlyNotification().contentIntent).getSavedIntent().getStringExtra("notifications_type"));
		// Two items: "Trip" and "Party", the second created on the server just before this
		// message.
		Looping.idleUntil(() -> listView.getAdapter().getCount() == 2);
		list.pause().stop().destroy();
	}

	@Test
	public void pictureMessageShowsItsPictureAndOpensTheViewer() throws Exception {
		// The file lives at uploads/p.png under the server's data folder, the same path the URL
		// below names.
		File picture = new File(data, "uploads/p.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// The picture is 40 by 30, so a width of 40 on the notification's picture shows it is
			// this file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String url = "https://storage.example/uploads/p.png";
		Intent message = new Intent().putExtra("image_url", url).putExtra(SentLinksActivity.NOTIFICATION_TYPE, "picture")
				.putExtra("NOTIFICATION_MESSAGE", "A picture for you");

		deliver(message);
		Notification notification = onlyNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PictureFullScreenGenericActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(url, open.getStringExtra(PictureFullScreenGenericActivity.IMAGE_URL));
		assertTrue(open.getBooleanExtra("notifications", false));
		assertEquals("picture", open.getStringExtra("notifications_type"));
		// Loaded through PictureLoaderForGcm, the picture replaces the notification under its id.
		Looping.idleUntil(() -> onlyNotification().extras.getParcelable(Notification.EXTRA_PICTURE) != null);
		assertEquals(40, ((Bitmap) onlyNotification().extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

		// Opened from the notification, the viewer's back goes to the launcher screen.
		PictureFullScreenGenericActivity viewer = Robolectric.buildActivity(PictureFullScreenGenericActivity.class, open).setup().get();
		viewer.findViewById(R.id.fullscreen_backbutton).performClick();
		// The back button's started intent must carry page 1. The -1 default makes a missing extra
		// fail.
		assertEquals(1, shadowOf(viewer).getNextStartedActivity().getIntExtra("page", -1));

		// A second message with the same picture takes it from the loader's cache.
		server.stop();
		// Cleared so that onlyNotification sees only the notification from the second delivery.
		notifications.cancelAll();
		deliver(message);
		// Runs the main looper's pending work, with no wait for a network load.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(onlyNotification().extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void otherMessageOpensTheLauncherScreen() {
		// The message has no image_url and no conversation id, so the notification opens
		// MainActivity.
		deliver(new Intent().putExtra(SentLinksActivity.NOTIFICATION_TYPE, "news").putExtra("NOTIFICATION_MESSAGE", "Hello"));
		Notification notification = onlyNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("news", open.getStringExtra("notifications_type"));
		assertTrue(open.getBooleanExtra("notifications", false));
		assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	/** What the push service does with a message: starts the service with it. */
	private void deliver(Intent message) {
		// Gives the intent the component it would carry when started as the service's intent.
		message.setClass(app, GcmIntentService.class);
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, message).create().get();
		// onHandleIntent is called directly on the test thread, so the notification is already
		// posted when deliver returns.
		service.onHandleIntent(message);
	}

	private Notification onlyNotification() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// Fails unless exactly one notification is posted.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private void logIn() throws InterruptedException {
		Auth auth = AppImpl.from(app).auth();
		// Logs in through the Instagram path against the local server.
		auth.instagramLogIn("token-push", "test");
		// Waits for a full, non-phantom login and for the login call to end, so auth holds a user
		// id.
		Looping.idleUntil(() -> auth.isLoggedInNotPhantom() && !auth.isLoggingIn());
	}

	private void createConversation(String title) throws Exception {
		// Goes through the app's own HTTP client to the local server. Every caller runs logIn
		// first.
		HttpPost post = new HttpPost("https://api.example/api/v4/conversations");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("title", new StringBody(title));
		post.setEntity(entity);
		AppImpl.from(app).httpClient().execute(post, new ApiResponseHandler<Void>());
	}

	@SuppressWarnings("unchecked")
	private Set<String> serverDeviceIds(long userId) throws ReflectiveOperationException {
		Object ownApi = field(Server.class, "ownApi").get(server);
		Object user = ((Map<Long, ?>) field(ownApi.getClass(), "users").get(ownApi)).get(userId);
		return (Set<String>) field(user.getClass(), "deviceIds").get(user);
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, so owner must be the class
	 * that declares the field.
	 */
	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
