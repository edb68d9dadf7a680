/*
 * End-to-end tests of sent links, run against a local Server whose data lives in a new temporary
 * folder for each test. A test logs in with a made-up access token, then posts links over HTTP as
 * another device would, and after that either drives SentLinksActivity and PicturesGalleryActivity
 * or drives ConversationsListLoader directly. Background work is awaited with Looping.idleUntil.
 * tearDown clears the static token and stops the server so that nothing carries over to the next
 * test.
 */
package mobi.fenririx.mobile.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.ui.conversation.gallery.PicturesGalleryActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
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

/** SentLinksActivity's conversations, paged, and a conversation's pictures in PicturesGalleryActivity, then its delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SentLinksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;

	@Before
	public void setUp() throws Exception {
		// Resets the app-wide singletons before the server starts, so a previous test's login or
		// caches do not leak in.
		AppSingletons.reset();
		server = new Server(tmp.newFolder());
		server.start();
	}

	@After
	public void tearDown() {
		// The current access token is static, so it is cleared here or the next test would start
		// already logged in.
		AccessToken.setCurrentAccessToken(null);
		server.stop();
	}

	/**
	 * A blank 64 x 48 JPEG made with the JVM's ImageIO; the bytes do not depend on Android
	 * graphics.
	 */
	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** What ShareLinkTask posts for one picture under a link id (another device's share, here). */
	private static void postLink(String linkId, byte[] picture) throws Exception {
		// Each post adds one card under invite_key, so posting the same key again adds a picture
		// to the same conversation.
		HttpPost post = new HttpPost("http://photos.example/api/v4/conversations");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("invite_key", new StringBody(linkId));
		entity.addPart("card[file]", new ByteArrayBody(picture, "card.jpg"));
		post.setEntity(entity);
		EntityUtils.consume(new DefaultHttpClient().execute(post).getEntity());
	}

	private static void logIn() throws Exception {
		Auth auth = App.getAuthStatic();
		// The token expires an hour from now and asks for user_photos; the user id and token
		// string are arbitrary.
		AccessToken token = new AccessToken("fb-links", FacebookSdk.getApplicationId(), "100", Arrays.asList("user_photos"),
				null, null, new Date(System.currentTimeMillis() + 3600000L), new Date());
		AccessToken.setCurrentAccessToken(token);
		auth.facebookLogIn(token.getToken(), token.getExpires().getTime(), "test");
		// Logging in finishes in the background; the test waits for a real, not phantom, login
		// before any posting.
		Looping.idleUntil(() -> auth.isLoggedInNotPhantom());
	}

	@Test
	public void listsPagesOpensPicturesAndDeletes() throws Exception {
		logIn();
		// 21 links; the last one made has 21 pictures.
		byte[] picture = jpeg();
		// Posts link1 to link20 with one picture each, then link21 with 21 pictures: 21
		// conversations, link21 the newest.
		for (int i = 1; i <= 20; i++) {
			postLink("link" + i, picture);
		}
		for (int i = 0; i < 21; i++) {
			postLink("link21", picture);
		}

		// A page of 20 conversations, newest first; the end of the list loads the rest.
		ActivityController<SentLinksActivity> sent = Robolectric.buildActivity(SentLinksActivity.class).setup();
		ListView list = ((PullToRefreshListView) sent.get().findViewById(R.id.feed_pullToRefresh)).getRefreshableView();
		// The adapter is checked for null first, because it is set only when the first page
		// arrives.
		Looping.idleUntil(() -> list.getAdapter() != null && list.getCount() == 20);
		assertEquals("link21", ((BCConversation) list.getItemAtPosition(0)).invites.get(0).inviteKey);
		// Selecting the last row reaches the end of the list, which loads the next page; that page
		// holds just the oldest link, link1, at index 20.
		list.setSelection(19);
		Looping.idleUntil(() -> list.getCount() == 21);
		assertEquals("link1", ((BCConversation) list.getItemAtPosition(20)).invites.get(0).inviteKey);

		// A conversation opens its pictures.
		list.setSelection(0);
		// Waits until row 0 is laid out, since getChildAt(0) is the first row on screen, not item
		// 0.
		Looping.idleUntil(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		// Robolectric records the started activity instead of starting it, so the test builds the
		// gallery itself from this intent.
		Intent open = shadowOf(sent.get()).getNextStartedActivity();
		assertEquals(PicturesGalleryActivity.class.getName(), open.getComponent().getClassName());
		String conversationId = ((BCConversation) list.getItemAtPosition(0)).uid;
		assertEquals(conversationId, open.getStringExtra(PicturesGalleryActivity.EXTRA_CONVERSATION_ID));

		// Newest 20 cards first; the last page asks for the older one, the first finds nothing newer.
		ActivityController<PicturesGalleryActivity> gallery = Robolectric.buildActivity(PicturesGalleryActivity.class, open).setup();
		ViewPager pager = ((PullToRefreshViewPager) gallery.get().findViewById(R.id.viewPager)).getRefreshableView();
		Looping.idleUntil(() -> pager.getAdapter().getCount() == 20);
		// Jumping to page 19 reaches the end of the first 20 cards, which fetches the older 21st.
		pager.setCurrentItem(19, false);
		Looping.idleUntil(() -> pager.getAdapter().getCount() == 21);
		pager.setCurrentItem(0, false);
		// Edit opens the editor on the shown picture once it is loaded.
		Looping.idleUntil(() -> pictureShown(pager));
		// Going back to page 0 must not add anything, because no card is newer than the first one.
		assertEquals(21, pager.getAdapter().getCount());
		gallery.get().findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent carries origin 7; 0 is what getIntExtra returns when the extra is
		// missing, so a missing extra fails here.
		assertEquals(7, edit.getIntExtra("origin", 0));

		// The trash deletes the conversation on the server and leaves; the list drops it.
		gallery.get().findViewById(R.id.trash).performClick();
		// The activity finishes at once, while the delete goes on; the list drops to 20 only when
		// the delete completes.
		assertTrue(gallery.get().isFinishing());
		Looping.idleUntil(() -> list.getCount() == 20);
		HttpURLConnection cards = (HttpURLConnection) new URL("http://api.example/api/v4/conversations/" + conversationId + "/cards").openConnection();
		// The server answers 404 for the cards of the deleted conversation.
		assertEquals(404, cards.getResponseCode());
		// Takes both activities through the rest of their lifecycle, so that they end before the
		// server is stopped.
		gallery.pause().stop().destroy();
		sent.pause().stop().destroy();
	}

	@Test
	public void aListenerThatPagesFromItsCallbacksGetsEachPageOnce() throws Exception {
		logIn();
		byte[] picture = jpeg();
		for (int i = 1; i <= 21; i++) {
			postLink("link" + i, picture);
		}
		List<String> links = new ArrayList<>();
		// A one-element array lets the anonymous listener reach the loader that is still being
		// constructed around it.
		ConversationsListLoader[] loader = new ConversationsListLoader[1];
		loader[0] = new ConversationsListLoader(RuntimeEnvironment.getApplication(), new ConversationsListLoader.OnConversationsListLoaded() {
			@Override
			public void conversationsListLoaded(List<BCConversation> conversationsList) {
				conversationsList.forEach(c -> links.add(c.invites.get(0).inviteKey));
				// Asks for the next page from inside the callback. With 21 links that makes one
				// page of 20 and then one of 1, and a page delivered twice would show up as a
				// duplicate key.
				loader[0].requestNextPage();
			}

			@Override
			public void conversationsListReloaded(List<BCConversation> conversationsList) {
				links.clear();
				conversationsListLoaded(conversationsList);
			}
		});
		// The second pass shows that a reload clears the list and pages from the start again, with
		// no duplicates.
		for (int reload = 1; reload <= 2; reload++) {
			loader[0].reloadFeedPage();
			Looping.idleUntil(() -> !loader[0].isLoading());
			assertEquals(21, links.size());
			assertEquals(21, new HashSet<>(links).size());
		}
	}

	/**
	 * Only pages the ViewPager currently has attached are searched; true once any of them shows a
	 * BitmapDrawable whose bitmap is set.
	 */
	private static boolean pictureShown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.zoomable_image);
			if (image != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
				return true;
			}
		}
		return false;
	}
}
