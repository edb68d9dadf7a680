/*
 * Opens FacebookPhotosActivity with the "Big" album as its extra and checks its grid against a
 * local Server. The server holds one one-photo album plus "Big" with 30 photos. setUp writes that
 * data, starts the server and logs Facebook in before any activity exists. album() reads the album
 * list with the app's own HttpClient and FacebookAlbum parser, so the extra is built the way the
 * albums page builds it. The test follows the grid through the first Graph page of 25, the load of
 * the last 5, a click into the full-screen viewer, and pull to refresh.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;

import mobi.fenririx.Looping;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.social.SocialServerData;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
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

import server.Server;

/** An album's photo grid, opened as the albums page opens it, against the stand-in Graph server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookPhotosActivityTest {
	/**
	 * A new folder for each test holds the server's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	/**
	 * Null if a test fails before building the activity; tearDown checks for that.
	 */
	private ActivityController<FacebookPhotosActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		File data = tmp.newFolder();
		SocialServerData.facebook(data, 1, 30);
		server = new Server(data);
		server.start();
		// Login happens after the server is up and before the activity is built, so the grid
		// starts logged in.
		SocialServerData.logInFacebook(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Clears the SDK's static current token that logInFacebook set.
		AccessToken.setCurrentAccessToken(null);
		server.stop();
	}

	/** The album as the albums page got it from Graph. */
	private static FacebookAlbum album(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reads the raw albums JSON with the test token that SocialServerData's folders are named
		// by.
		String json = new HttpClient(app).execute("https://graph.facebook.com/me/albums?access_token="
				+ SocialServerData.FACEBOOK_TOKEN, new StringResult());
		JsonParser parser = new JsonFactory().createJsonParser(json);
		// Skips tokens up to the first array start, the album list, which leaves the parser before
		// its first element.
		while (parser.nextToken() != JsonToken.START_ARRAY) {
		}
		// Each FacebookAlbum constructor reads one album object from the parser, so the loop walks
		// the array element by element until END_ARRAY.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			FacebookAlbum album = new FacebookAlbum(parser);
			if (name.equals(album.name)) {
				return album;
			}
		}
		// If no album has that name, the test fails with the name as the message.
		throw new AssertionError(name);
	}

	@Test
	public void albumPhotosFillTheGridPageOnAndOpenFullScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, FacebookPhotosActivity.class).putExtra("album", album("Big"));
		controller = Robolectric.buildActivity(FacebookPhotosActivity.class, intent).setup();
		FacebookPhotosActivity activity = controller.get();
		assertEquals("Big", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		PullToRefreshGridView refresh = (PullToRefreshGridView) activity.findViewById(R.id.gridview);
		GridView grid = refresh.getRefreshableView();

		// First Graph page: 25 photos, each cell gets its thumbnail.
		Looping.idleUntil(() -> grid.getCount() == 25 && grid.getChildCount() > 0);
		// shadow_content is the image inside a grid cell.
		ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.shadow_content);
		// The cell counts as loaded once it holds a BitmapDrawable.
		Looping.idleUntil(() -> first.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, first.getVisibility());
		// The three cells of a row stand side by side, each about a third of the grid wide.
		int third = grid.getWidth() / 3;
		for (int i = 0; i < 3; i++) {
			assertEquals(i * third, grid.getChildAt(i).getLeft(), third / 4);
			assertEquals(third, grid.getChildAt(i).getWidth(), third / 4);
		}

		// Scrolling near the end loads the rest.
		grid.setSelection(24);
		Looping.idleUntil(() -> grid.getCount() == 30);
		// The activity's spinner hides once that second load is done.
		Looping.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);

		// A photo opens the full-screen viewer on its full-size source.
		grid.setSelection(0);
		// Waits for the top so that child 1 is adapter position 1.
		Looping.idleUntil(() -> grid.getFirstVisiblePosition() == 0);
		grid.getChildAt(1).findViewById(R.id.shadow_content).performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureFullScreenGenericActivity.class.getName(), full.getComponent().getClassName());
		String url = full.getStringExtra("image_url");
		// The viewer gets the photo's Graph picture URL with the same token as FACEBOOK_TOKEN.
		assertTrue(url, url.startsWith("https://graph.facebook.com/") && url.endsWith("/picture?access_token=fbtoken1"));
		assertEquals(11, full.getIntExtra("origin", 0));
		assertEquals(1, full.getIntExtra("source_type", 0));
		// The share id is the photo id that appears as a path segment in that URL.
		assertTrue(url.contains("/" + full.getStringExtra("source_service_share_id") + "/"));

		// Pull to refresh starts again from the first page.
		mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsPageTest.pull(refresh);
		assertTrue(refresh.isRefreshing());
		Looping.idleUntil(() -> !refresh.isRefreshing());
		assertEquals(25, grid.getCount());
	}
}
