/*
 * Tests MainActivity's Facebook albums page, pager index 2, against a local Server that serves the
 * folder SocialServerData writes. setUp writes 27 one-photo albums and "Big", then starts the
 * server. Each test either stays logged out or calls logInFacebook before startOnPage2 builds the
 * activity. The logged-in test follows the list through Graph paging (25 rows, then 28), a click
 * into an album, pull to refresh and the follow button. Another test swaps in a server with an
 * empty folder so Graph answers with an error. tearDown closes any activity, clears the SDK token
 * and stops the server.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import mobi.fenririx.Looping;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.social.SocialServerData;
import mobi.fenririx.mobile.ui.social.facebook.gridview.FacebookPhotosActivity;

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

/** MainActivity's page 2, the user's Facebook albums, against the stand-in Graph server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookAlbumsPageTest {
	/**
	 * A new folder for each test, so server data never carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	/**
	 * Stays null if a test fails before startOnPage2, which is why tearDown checks it.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		File data = tmp.newFolder();
		// 27 one-photo albums and "Big" (30 photos): 28 albums, a Graph page holds 25.
		SocialServerData.facebook(data, 27, 30);
		// The server is built on the folder that was just filled, so every album and photo already
		// exists when it starts.
		server = new Server(data);
		server.start();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// logInFacebook sets the SDK's current token, which is static state; clearing it keeps the
		// next test logged out.
		AccessToken.setCurrentAccessToken(null);
		server.stop();
	}

	private View startOnPage2() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 2);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(mobi.fenririx.editork.R.id.content);
		// Confirms the extra moved the pager before the page's view is read from the adapter.
		assertEquals(2, pager.getCurrentItem());
		return ((PagerAdapter) pager.getAdapter()).getItem(2).getView();
	}

	@Test
	public void loggedOutShowsLoginButtonThatNeedsANetwork() {
		View page = startOnPage2();
		// Logged out, the page shows only the login holder and hides the content.
		assertEquals(View.VISIBLE, page.findViewById(R.id.login_button_holder).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());

		// With a network the SDK's login screen opens.
		page.findViewById(R.id.login_button).performClick();
		Intent login = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

		// Without one, only a toast.
		Application app = RuntimeEnvironment.getApplication();
		// No active network, so the page's connectivity check fails on the next click.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page.findViewById(R.id.login_button).performClick();
		// Null means the click started no activity; the earlier login intent was already taken off
		// the queue.
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
		assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedInListsAlbumsPagesRefreshesAndOpensAnAlbum() throws Exception {
		// Logs in before the activity is built, so the page starts in its logged-in state.
		SocialServerData.logInFacebook(RuntimeEnvironment.getApplication());
		View page = startOnPage2();
		assertEquals(View.GONE, page.findViewById(R.id.login_button_holder).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.content).getVisibility());
		PullToRefreshListView refresh = (PullToRefreshListView) page.findViewById(R.id.albums_list);
		ListView list = refresh.getRefreshableView();

		// First page: 25 rows with title, count and the cover from the Graph picture endpoint.
		Looping.idleUntil(() -> list.getCount() == 25 && list.getChildCount() > 0);
		// The page's own spinner, third in its content; each row has a cover spinner of the same id.
		assertEquals(View.GONE, ((ViewGroup) page.findViewById(R.id.content)).getChildAt(2).getVisibility());
		// Index 0 is the first visible row, and the list is still at its top.
		View first = list.getChildAt(0);
		assertEquals("Album 01", ((TextView) first.findViewById(R.id.title)).getText().toString());
		// One photo gives the singular form; compare "30 photos" for "Big" below.
		assertEquals("1 photo", ((TextView) first.findViewById(R.id.count)).getText().toString());
		ImageView cover = (ImageView) first.findViewById(R.id.coverPhoto);
		// Before the cover arrives the row shows a BitmapDrawable without a bitmap.
		Looping.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
		assertEquals(View.GONE, first.findViewById(R.id.progress).getVisibility());

		// Scrolling to the end loads the last page: "Big" comes last.
		list.setSelection(24);
		// Selecting row 24, the last of the first Graph page, loads the next page: 25 + 3 = 28
		// rows.
		Looping.idleUntil(() -> list.getCount() == 28);
		// With 28 rows the last index is 27.
		list.setSelection(27);
		Looping.idleUntil(() -> list.getLastVisiblePosition() == 27);
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one. For example, first visible 22 gives child 5.
		View big = list.getChildAt(27 - list.getFirstVisiblePosition());
		assertEquals("Big", ((TextView) big.findViewById(R.id.title)).getText().toString());
		assertEquals("30 photos", ((TextView) big.findViewById(R.id.count)).getText().toString());

		// A click opens the album's photo grid with the album as extra.
		big.performClick();
		// The album goes to the grid as a serialized extra, so name and count are read back from
		// the intent.
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(FacebookPhotosActivity.class.getName(), open.getComponent().getClassName());
		FacebookAlbum album = (FacebookAlbum) open.getSerializableExtra("album");
		assertEquals("Big", album.name);
		assertEquals(30, album.count);

		// Pulling down from the top reloads from the first page.
		list.setSelection(0);
		// A pull starts a refresh only when the list is at the top, so this waits for row 0 to be
		// the first visible row.
		Looping.idleUntil(() -> list.getFirstVisiblePosition() == 0);
		pull(refresh);
		assertTrue(refresh.isRefreshing());
		Looping.idleUntil(() -> !refresh.isRefreshing());
		// A refresh keeps only the first page again: 25 rows, not 28.
		assertEquals(25, list.getCount());

		// The fab and the follow button open the page to follow, in a browser here.
		page.findViewById(R.id.fab).performClick();
		// The follow intent is a plain VIEW on a facebook.com URL, which opens in a browser.
		Intent follow = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		assertNotNull(follow.getData());
		assertEquals("www.facebook.com", follow.getData().getHost());
	}

	@Test
	public void graphErrorShowsCouldntLoadAlbums() throws Exception {
		SocialServerData.logInFacebook(RuntimeEnvironment.getApplication());
		// The empty folder holds no data for the logged-in token, so the new server has nothing to
		// serve for it.
		new File(tmp.getRoot(), "empty").mkdirs();
		server.stop();
		server = new Server(new File(tmp.getRoot(), "empty"));
		server.start();
		View page = startOnPage2();
		TextView empty = (TextView) page.findViewById(R.id.listEmptyText);
		// The unknown token makes Graph answer with an error.
		Looping.idleUntil(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profile_couldntLoadAlbums), empty.getText().toString());
	}

	/**
	 * Sends a drag as four touch events at x=100, 10 ms apart: down at y=50, moves to 150 and then
	 * 400, up at 400. That is a 350-pixel drag downward. It is public and static so the grid and
	 * Instagram tests can pull their own views with it.
	 */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// Down and first move share start time t; each event's own time moves forward by 10 ms,
		// and the meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
	}
}
