/*
 * Tests MainActivity's grid page over five real pictures scanned into the media provider: four on
 * one day and one ten days later. Setup opens the activity straight on the grid page and takes the
 * list from that page's segment. cell() idles the main looper and maps a list row and column to
 * the child view on screen. The tests check the day layout and thumbnail loading, a tap opening
 * the detail pager, select mode marking pictures instead of opening them, and the list following
 * inserts and deletes in the media store.
 */
package mobi.fenririx.mobile.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import mobi.fenririx.Looping;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** MainActivity's page 1: the device's pictures in a grid grouped by day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneGalleryPageTest {
	private static final long DAY = 24L * 3600 * 1000;
	private final File[] older = new File[4];
	private File newest;
	private MainActivity activity;
	private PhoneGallerySegment segment;
	private ListView list;

	@Before
	public void startOnPageOne() throws Exception {
		AppSingletons.reset();
		// Four pictures taken on one day (noon, a minute apart), one on a later day.
		for (int i = 0; i < 4; i++) {
			// These are ten and a half days after the epoch, labelled Jan 11, 1970 below, with i
			// minutes between them, so older[3] is the latest of the four.
			older[i] = GalleryPictures.put("IMG_old" + i + ".jpg", 10 * DAY + DAY / 2 + i * 60000, 0xFF00FF00);
		}
		// Twenty and a half days after the epoch, labelled Jan 21, 1970 below.
		newest = GalleryPictures.put("IMG_new.jpg", 20 * DAY + DAY / 2, 0xFFFF0000);
		GalleryPictures.startMediaProvider();

		// The extra makes MainActivity open on the grid page, which is asserted right after.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_GRID);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(mobi.fenririx.editork.R.id.content);
		assertEquals(MainActivity.PAGE_ID_GRID, pager.getCurrentItem());
		// The segment is taken from the pager's adapter, so the tests can reach its list and its
		// select-mode adapter.
		segment = (PhoneGallerySegment) ((PagerAdapter) pager.getAdapter()).getItem(MainActivity.PAGE_ID_GRID);
		list = (ListView) segment.getView().findViewById(R.id.listView);
	}

	/** The picture cell at column {@code cell} of list row {@code row}, as the list shows it now. */
	private View cell(int row, int cell) {
		// Idling first lets pending loads and layout reach the list before the child is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup rowView = (ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition());
		return rowView.getChildAt(cell);
	}

	@Test
	public void listsThePicturesByDayAndLoadsThumbnails() throws Exception {
		// Newest day first: its label, its one picture; the older day's label, then rows of three.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Jan 21, 1970", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Jan 11, 1970", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
		ViewGroup firstOld = (ViewGroup) list.getAdapter().getView(3, null, list);
		assertEquals(3, firstOld.getChildCount());
		ViewGroup lastOld = (ViewGroup) list.getAdapter().getView(4, null, list);
		assertEquals(View.VISIBLE, lastOld.getChildAt(0).getVisibility());
		assertEquals(View.class, lastOld.getChildAt(1).getClass());

		// The newest picture's thumbnail arrives, its placeholder goes.
		View newestCell = cell(1, 0);
		ImageView image = (ImageView) newestCell.findViewById(R.id.shadow_content);
		Looping.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// The file is solid red; the loose bounds allow for JPEG loss.
		int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2);
		assertTrue(Integer.toHexString(pixel), android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) < 60);
	}

	@Test
	public void tapOpensThePagerAtThatPicture() throws Exception {
		// Row 3 holds older[3], older[2] and older[1], newest first, so column 1 is older[2].
		cell(3, 1).findViewById(R.id.shadow_content).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryDetailViewActivity.class.getName(), started.getComponent().getClassName());
		Uri uri = started.getParcelableExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI);
		assertEquals(GalleryPictures.uriOf(older[2]), uri);
	}

	@Test
	public void selectModeMarksPicturesInsteadOfOpening() throws Exception {
		segment.selectModeAdapter.setSelectMode(true);
		View first = cell(3, 0);
		View third = cell(3, 2);
		assertEquals(View.VISIBLE, first.findViewById(R.id.checkBox).getVisibility());
		first.findViewById(R.id.shadow_content).performClick();
		third.findViewById(R.id.shadow_content).performClick();
		// The third cell is tapped twice, so its mark toggles on and then off, and only older[3]
		// stays selected.
		third.findViewById(R.id.shadow_content).performClick();
		assertTrue(first.findViewById(R.id.checkBox).isSelected());
		assertEquals(false, third.findViewById(R.id.checkBox).isSelected());
		// No pager starts while select mode is on.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Arrays.asList(android.content.ContentUris.parseId(GalleryPictures.uriOf(older[3]))),
				segment.selectModeAdapter.getSelectedItemsIds());

		// Leaving select mode hides the marks, and a tap opens the pager again.
		segment.selectModeAdapter.setSelectMode(false);
		View again = cell(3, 0);
		assertEquals(View.GONE, again.findViewById(R.id.checkBox).getVisibility());
		again.findViewById(R.id.shadow_content).performClick();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void followsTheMediaStore() throws Exception {
		// A picture saved now (as the camera indexes it) shows on a new day at the top.
		File shot = GalleryPictures.put("IMG_shot.jpg", System.currentTimeMillis(), 0xFF0000FF);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(android.provider.MediaStore.Images.Media.DATA, shot.getPath());
		values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The list reacts to the row inserted through the content resolver and grows to 7: today's
		// label and the shot come first, then the five rows from before.
		activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Looping.idleUntil(() -> list.getAdapter().getCount() == 7);
		cell(1, 0).findViewById(R.id.shadow_content).performClick();
		assertEquals(GalleryPictures.uriOf(shot),
				shadowOf(activity).getNextStartedActivity().getParcelableExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI));

		// A row whose file is gone from the storage is left out; deleting a row drops it.
		assertTrue(newest.delete());
		activity.getContentResolver().delete(GalleryPictures.uriOf(older[0]), null, null);
		// Four rows remain: today's label, the shot, the Jan 11 label, and one row of older[3],
		// older[2] and older[1]. The Jan 21 label goes with its only picture.
		Looping.idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("Jan 11, 1970", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
		// Column 2 is older[1], a picture rather than a filler.
		assertEquals(View.VISIBLE, cell(3, 2).getVisibility());
	}
}
