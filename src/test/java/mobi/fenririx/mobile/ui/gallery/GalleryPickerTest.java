/*
 * Checks how GalleryActivity answers the intents it can receive. A pick or get-content request
 * returns the tapped picture's media-store URI and finishes, while a plain start opens the detail
 * pager instead. The top bar and the pager stay in step. Setup writes two JPEGs a minute apart and
 * starts the media provider. resolved() proves the manifest routes each request here before the
 * activity is built on it, and tapPicture() clicks a cell of the first row of pictures.
 */
package mobi.fenririx.mobile.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** GalleryActivity: the picker another app opens with ACTION_PICK or ACTION_GET_CONTENT on image/*. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryPickerTest {
	/**
	 * Milliseconds in a day: 86400000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private File first;
	private File second;

	@Before
	public void pictures() throws Exception {
		AppSingletons.reset();
		first = GalleryPictures.put("IMG_a.jpg", 30 * DAY, 0xFF00FF00);
		// This picture is one minute later than first, so it is the newer one and comes first in
		// the row: cell 0 is second and cell 1 is first.
		second = GalleryPictures.put("IMG_b.jpg", 30 * DAY + 60000, 0xFF0000FF);
		GalleryPictures.startMediaProvider();
	}

	/** The intent as another app sends it, routed by the manifest to this app's picker. */
	private static Intent resolved(Intent intent) {
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Fails if the manifest sends the request elsewhere; the class is then set on the intent
		// so Robolectric builds the resolved component.
		assertEquals(GalleryActivity.class.getName(), found.activityInfo.name);
		return intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
	}

	/** Taps the picture at column {@code cell} of the first row of pictures on the phone page. */
	private static void tapPicture(Activity activity, int cell) {
		// Idling first lets the list load and lay out its rows.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// List row 0 holds the day label, so pictures begin at row 1; subtracting the first
		// visible position turns that into a child index.
		ViewGroup row = (ViewGroup) list.getChildAt(1 - list.getFirstVisiblePosition());
		row.getChildAt(cell).findViewById(R.id.shadow_content).performClick();
	}

	@Test
	public void pickReturnsTheTappedPicturesUri() throws Exception {
		Intent pick = resolved(new Intent(Intent.ACTION_PICK).setType("image/*"));
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
		tapPicture(activity, 1);
		// A pick finishes at once, with RESULT_OK and the URI as the result's data.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(GalleryPictures.uriOf(first), shadowOf(activity).getResultIntent().getData());
	}

	@Test
	public void getContentPicksTooAndAPlainStartOpensThePager() throws Exception {
		Intent get = resolved(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
		GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, get).setup().get();
		tapPicture(picker, 0);
		assertEquals(GalleryPictures.uriOf(second), shadowOf(picker).getResultIntent().getData());

		GalleryActivity browser = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		tapPicture(browser, 0);
		// Without a pick request, the tap starts the detail pager at that picture and the gallery
		// stays open.
		assertFalse(browser.isFinishing());
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(GalleryDetailViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(GalleryPictures.uriOf(second), started.getParcelableExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI));
	}

	@Test
	public void topBarSwitchesTheSource() throws Exception {
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.content);
		assertEquals(0, pager.getCurrentItem());
		ViewGroup topBar = (ViewGroup) activity.findViewById(R.id.topBar);
		topBar.getChildAt(2).performClick();
		// Clicking the third tab moves the pager to page 2, and moving the pager to page 1 selects
		// the second tab, so the sync runs both ways.
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertTrue(topBar.getChildAt(1).isSelected());
	}
}
