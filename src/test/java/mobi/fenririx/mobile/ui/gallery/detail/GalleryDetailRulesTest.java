/*
 * Checks the detail pager's behaviour over two pictures, older on day 10 and newer on day 20. The
 * pager orders them newer first, so opening on older lands on page 1 and opening on newer lands on
 * page 0. Helpers open the activity on a media-store URI, reach the ViewPager inside the
 * pull-to-refresh wrapper, confirm a delete through the trash dialog, and build a swipe from touch
 * events. The tests cover closing once every picture is deleted, closing by a right fling only
 * from page 0, and the panels toggling on a tap and hiding after a countdown that a share tap
 * restarts.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;

import java.io.File;
import java.time.Duration;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The pager's rules: closing when emptied, the closing fling only on page 0, the fading panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDetailRulesTest {
	private static final long DAY = 24L * 3600 * 1000;
	private File older;
	private File newer;

	@Before
	public void pictures() throws Exception {
		AppSingletons.reset();
		older = GalleryPictures.put("IMG_1.jpg", 10 * DAY, 0xFFFF0000);
		newer = GalleryPictures.put("IMG_2.jpg", 20 * DAY, 0xFF0000FF);
		GalleryPictures.startMediaProvider();
	}

	private static GalleryDetailViewActivity open(Uri initial) {
		Intent intent = new Intent().putExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI, initial);
		return Robolectric.buildActivity(GalleryDetailViewActivity.class, intent).setup().get();
	}

	private static ViewPager pager(GalleryDetailViewActivity activity) {
		// The pager sits inside the pull-to-refresh wrapper, and getRefreshableView returns the
		// inner pager.
		return ((PullToRefreshViewPager) activity.findViewById(R.id.viewPager)).getRefreshableView();
	}

	private static void confirmDelete(GalleryDetailViewActivity activity) {
		activity.findViewById(R.id.trash).performClick();
		// Confirms through the latest dialog's positive button; callers then idle until the page
		// count drops.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
	}

	/** A quick swipe to the right across the screen, as a finger makes it. */
	private static void flingRight(GalleryDetailViewActivity activity) {
		View layout = activity.findViewById(R.id.gesture_detector);
		long down = SystemClock.uptimeMillis();
		// The events go to the gesture detector's layout, at its vertical middle.
		float y = layout.getHeight() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves 60 px and 10 ms apart take x from 80 to 260, and the up event at 50 ms
			// lands at 300: 280 px in 50 ms.
			layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 60, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 300, y, 0));
	}

	@Test
	public void deletingTheLastPictureClosesThePager() throws Exception {
		GalleryDetailViewActivity activity = open(GalleryPictures.uriOf(older));
		// Cancel keeps the picture.
		activity.findViewById(R.id.trash).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		// After a cancel, the file and both pages remain.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(older.exists());
		assertEquals(2, pager(activity).getAdapter().getCount());

		confirmDelete(activity);
		Looping.idleUntil(() -> pager(activity).getAdapter().getCount() == 1);
		// With one picture left the pager stays open; deleting that one finishes it.
		assertFalse(activity.isFinishing());
		confirmDelete(activity);
		Looping.idleUntil(activity::isFinishing);
		assertFalse(older.exists() || newer.exists());
	}

	@Test
	public void flingRightClosesOnlyOnTheFirstPage() throws Exception {
		GalleryDetailViewActivity onSecond = open(GalleryPictures.uriOf(older));
		// Opening on older starts at page 1, where the fling leaves the activity running.
		assertEquals(1, pager(onSecond).getCurrentItem());
		flingRight(onSecond);
		assertFalse(onSecond.isFinishing());

		GalleryDetailViewActivity onFirst = open(GalleryPictures.uriOf(newer));
		assertEquals(0, pager(onFirst).getCurrentItem());
		flingRight(onFirst);
		assertTrue(onFirst.isFinishing());
	}

	@Test
	public void panelsToggleOnATapAndHideByThemselves() throws Exception {
		GalleryDetailViewActivity activity = open(GalleryPictures.uriOf(newer));
		View top = activity.findViewById(R.id.topPanel);
		View bottom = activity.findViewById(R.id.bottomPanel);
		assertEquals(View.VISIBLE, top.getVisibility());
		View image = pager(activity).getChildAt(0).findViewById(R.id.zoomable_image);
		image.performClick();
		assertEquals(View.INVISIBLE, top.getVisibility());
		assertEquals(View.INVISIBLE, bottom.getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// A share tap restarts the countdown; then three quiet seconds hide them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		activity.findViewById(R.id.share).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.VISIBLE, top.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.INVISIBLE, top.getVisibility());
	}
}
