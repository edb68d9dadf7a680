/*
 * Tests MainActivity's Instagram page, pager index 3, and the like call, against a local Server.
 * The server serves 25 media files from the folder SocialServerData fills. The page test logs in
 * by answering the login request with a token. It then follows the list of three-picture rows
 * through two pages, opens the viewer, and pulls to refresh, which must show a newly added file
 * first. recent() and mediaJson() read the same feed directly with PicturesLoader and HttpClient
 * to get the ids they compare. likeAndUnlikeAPicture calls LikeInstagramPhotoCallable directly and
 * reads user_has_liked back from the feed.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.Looping;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.social.SocialServerData;
import mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsPageTest;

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
import org.robolectric.shadows.ShadowActivity;

import server.Server;

/** MainActivity's page 3, the user's Instagram pictures, and likes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstagramPicturesPageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept as a field so the page test can add a file to the server's data partway through.
	 */
	private File data;
	private Server server;
	/**
	 * Null if a test fails before building the activity; tearDown checks for that.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		data = tmp.newFolder();
		// 25 pictures: an Instagram page holds 20.
		SocialServerData.instagram(data, 25);
		server = new Server(data);
		server.start();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	@Test
	public void loginThenPicturesInThreeColumnsPageRefreshAndOpenTheViewer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 3);
		controller = Robolectric.buildActivity(MainActivity.class, start).setup();
		MainActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(mobi.fenririx.editork.R.id.content);
		View page = ((PagerAdapter) pager.getAdapter()).getItem(3).getView();
		// Logged out, the page shows only the login holder.
		assertEquals(View.VISIBLE, page.findViewById(R.id.login_button_holder).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());

		// The login button opens the sign-in page for a result; its token comes back through
		// MainActivity.
		page.findViewById(R.id.login_button).performClick();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(InstagramAuthWebActivity.class.getName(), login.intent.getComponent().getClassName());
		// 2000 is the request code the login is started with, and receiveResult below is matched
		// against it.
		assertEquals(2000, login.requestCode);
		// Delivers the token as if InstagramAuthWebActivity had finished with it, without running
		// its WebView.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra(InstagramAuthWebActivity.RESULT_EXTRA_TOKEN, SocialServerData.INSTAGRAM_TOKEN));
		assertEquals(View.GONE, page.findViewById(R.id.login_button_holder).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.content).getVisibility());

		// The first page: 20 pictures, three a row, each cell with its thumbnail.
		PullToRefreshListView refresh = (PullToRefreshListView) page.findViewById(R.id.listView);
		ListView list = refresh.getRefreshableView();
		// 20 pictures at three per row take ceil(20/3) = 7 rows.
		Looping.idleUntil(() -> list.getCount() == 7 && list.getChildCount() > 0);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// Each list row holds three picture cells.
		assertEquals(3, row.getChildCount());
		ImageView first = (ImageView) row.getChildAt(0).findViewById(R.id.shadow_content);
		Looping.idleUntil(() -> first.getDrawable() instanceof BitmapDrawable);

		// Scrolling near the end loads the second page.
		list.setSelection(6);
		Looping.idleUntil(() -> list.getCount() == 9);
		list.setSelection(0);
		// Back at the top, so child 0 is row 0 again.
		Looping.idleUntil(() -> list.getFirstVisiblePosition() == 0);

		// A picture opens the full-screen viewer through its action, on the standard resolution.
		((ViewGroup) list.getChildAt(0)).getChildAt(1).findViewById(R.id.shadow_content).performClick();
		// The viewer is started through an action, not a class; resolveActivity confirms the app
		// maps that action to PictureFullScreenGenericActivity.
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals("mobi.fenririx.mobile.ui.social.action.OPEN_INSTAGRAM_PICTURE_FULLSREEN", full.getAction());
		assertEquals(PictureFullScreenGenericActivity.class.getName(),
				app.getPackageManager().resolveActivity(full, 0).activityInfo.name);
		String url = full.getStringExtra("image_url");
		// The URL must name the media id as a path segment and ask for the standard-resolution
		// image with the token.
		assertTrue(url, url.startsWith("https://api.instagram.com/v1/media/" + full.getStringExtra("source_service_share_id") + "/"));
		assertTrue(url, url.contains("/image_300.jpg?access_token=" + SocialServerData.INSTAGRAM_TOKEN));
		assertEquals(5, full.getIntExtra("origin", 0));
		assertEquals(2, full.getIntExtra("source_type", 0));

		// A picture posted since shows up first after pulling to refresh.
		File newest = new File(data, "instagram/" + SocialServerData.INSTAGRAM_TOKEN + "/new.png");
		// Copies an existing picture under a new name, so the server has one more medium to list.
		Files.copy(new File(data, "instagram/" + SocialServerData.INSTAGRAM_TOKEN + "/m01.png").toPath(), newest.toPath());
		// A modification time one minute in the future makes this file the newest, and the test
		// expects it first after refresh.
		newest.setLastModified(System.currentTimeMillis() + 60000);
		FacebookAlbumsPageTest.pull(refresh);
		assertTrue(refresh.isRefreshing());
		Looping.idleUntil(() -> !refresh.isRefreshing());
		// Reads the feed after the file was added, so item 0 is the newest picture's id.
		String newestId = recent(SocialServerData.INSTAGRAM_TOKEN).get(0).id;
		// A refresh keeps only the first page: 20 of the now 26 pictures, again 7 rows.
		Looping.idleUntil(() -> list.getCount() == 7 && list.getChildCount() > 0);
		((ViewGroup) list.getChildAt(0)).getChildAt(0).findViewById(R.id.shadow_content).performClick();
		// The first cell must open the newest picture.
		assertEquals(newestId, shadowOf(activity).getNextStartedActivity().getStringExtra("source_service_share_id"));
	}

	@Test
	public void likeAndUnlikeAPicture() throws Exception {
		HttpClient http = new HttpClient(RuntimeEnvironment.getApplication());
		String token = SocialServerData.INSTAGRAM_TOKEN;
		// The fourth picture of the first page, index 3.
		String id = recent(token).get(3).id;

		// true likes and false unlikes; call() runs on the test thread, so the state can be read
		// right after it returns.
		new LikeInstagramPhotoCallable(http, id, token, true).call();
		assertTrue(mediaJson(http, token, id).contains("\"user_has_liked\":true"));
		new LikeInstagramPhotoCallable(http, id, token, false).call();
		assertTrue(mediaJson(http, token, id).contains("\"user_has_liked\":false"));

		// Instagram's error envelope (meta.code 400) fails the call.
		try {
			// An unknown token makes the server answer with its error envelope.
			new LikeInstagramPhotoCallable(http, id, "wrong", true).call();
			fail();
		} catch (IOException expected) {
		}
	}

	/** The first page of the user's pictures, as PicturesLoader delivers it. */
	private static List<InstagramPicture> recent(String token) throws InterruptedException {
		// A loader of its own, outside any page, reads the first page of the feed.
		PicturesLoader loader = new PicturesLoader(new HttpClient(RuntimeEnvironment.getApplication()));
		List<InstagramPicture> got = new ArrayList<InstagramPicture>();
		// The exception is ignored; on an error got stays empty and get(0) below fails the test.
		loader.setOnPhotosLoadedListener((photos, exception) -> got.addAll(photos));
		loader.setAccessToken(token);
		loader.requestNextPage();
		// The request runs off the test thread, so this loops until the loader reports it is done.
		Looping.idleUntil(() -> !loader.isLoading());
		// Every picture delivered must carry a thumbnail, checked on the first.
		assertNotNull(got.get(0).thumbnail);
		return got;
	}

	private static String mediaJson(HttpClient http, String token, String id) throws IOException {
		String all = http.execute("https://api.instagram.com/v1/users/self/media/recent/?access_token=" + token, new StringResult());
		// Finds the media object that starts with this id and cuts it off at its "caption" key.
		// The contains checks therefore see only that medium's fields before the caption.
		int at = all.indexOf("{\"id\":\"" + id + "\"");
		return all.substring(at, all.indexOf("\"caption\"", at));
	}
}
