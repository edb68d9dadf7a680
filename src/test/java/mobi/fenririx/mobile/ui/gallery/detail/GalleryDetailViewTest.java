/*
 * Exercises GalleryDetailViewActivity on two scanned pictures, red on day 10 and blue on day 20.
 * It covers opening at a URI, loading the full image, and what the edit, share and trash buttons
 * do. open() starts the pager on a media-store URI, pager() unwraps the pull-to-refresh view, and
 * shownImage() finds the page at the pager's scroll position. The last test sends ACTION_VIEW for
 * one URI instead; that shows the picture alone and passes the URI on to the editor.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;

import java.io.File;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** GalleryDetailViewActivity: the pager over the device's pictures, its edit, share and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDetailViewTest {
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

	private GalleryDetailViewActivity open(Uri initial) {
		Intent intent = new Intent().putExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI, initial);
		return Robolectric.buildActivity(GalleryDetailViewActivity.class, intent).setup().get();
	}

	private static ViewPager pager(GalleryDetailViewActivity activity) {
		return ((PullToRefreshViewPager) activity.findViewById(R.id.viewPager)).getRefreshableView();
	}

	private static ImageView shownImage(GalleryDetailViewActivity activity) {
		ViewPager pager = pager(activity);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// the page at the current item is the one laid out at the pager's scroll position
			if (page.getLeft() == pager.getScrollX()) {
				return (ImageView) page.findViewById(R.id.zoomable_image);
			}
		}
		// Returns null when no child lines up with the scroll position.
		return null;
	}

	@Test
	public void opensAtThePictureAndLoadsIt() throws Exception {
		Uri uri = GalleryPictures.uriOf(older);
		GalleryDetailViewActivity activity = open(uri);
		// Both pictures are paged, newer first, so older sits at index 1.
		assertEquals(2, pager(activity).getAdapter().getCount());
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals(uri, activity.getCurrentImageUri());
		ImageView image = shownImage(activity);
		// The loaded image arrives as a TransitionDrawable, and its layer 1 is read as the full
		// picture.
		Looping.idleUntil(() -> image.getDrawable() instanceof TransitionDrawable);
		Drawable full = ((TransitionDrawable) image.getDrawable()).getDrawable(1);
		int pixel = ((BitmapDrawable) full).getBitmap().getPixel(5, 5);
		// The older picture is solid red; the bounds leave room for JPEG loss.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
	}

	@Test
	public void editHandsTheCardToTheEditor() throws Exception {
		Uri uri = GalleryPictures.uriOf(newer);
		GalleryDetailViewActivity activity = open(uri);
		activity.findViewById(R.id.edit).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditPictureActivity.class.getName(), started.getComponent().getClassName());
		CardData card = (CardData) started.getSerializableExtra("card_data");
		assertEquals(uri, card.source);
		// An edit from the pager hands over a card whose source is the shown URI, with origin 9
		// and internal_launch set.
		assertEquals(9, started.getIntExtra("origin", 0));
		assertTrue(started.getBooleanExtra("internal_launch", false));
	}

	@Test
	public void shareOpensTheShareDialog() throws Exception {
		GalleryDetailViewActivity activity = open(GalleryPictures.uriOf(newer));
		activity.findViewById(R.id.share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShareDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void deleteAsksThenRemovesThePicture() throws Exception {
		Uri uri = GalleryPictures.uriOf(newer);
		GalleryDetailViewActivity activity = open(uri);
		activity.findViewById(R.id.trash).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The file stays on disk until the positive button is pressed.
		assertTrue(newer.exists());
		dialog.findViewById(R.id.positive_button).performClick();
		Looping.idleUntil(() -> pager(activity).getAdapter().getCount() == 1);
		assertFalse(newer.exists());
		// The remaining picture becomes current, and a query on the deleted URI returns no rows.
		assertEquals(GalleryPictures.uriOf(older), activity.getCurrentImageUri());
		android.database.Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		// With one picture left, the activity stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void viewIntentOnAnImageShowsOnlyThatOne() throws Exception {
		Uri uri = GalleryPictures.uriOf(older);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
		// One of the viewers Android offers for an image (the editor is the other).
		boolean offered = false;
		for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0)) {
			// A match anywhere among the resolved viewers counts.
			offered |= GalleryDetailViewActivity.class.getName().equals(found.activityInfo.name);
		}
		assertTrue(offered);
		// The class is set after the check, so the activity is built on this same ACTION_VIEW
		// intent.
		view.setClass(RuntimeEnvironment.getApplication(), GalleryDetailViewActivity.class);
		GalleryDetailViewActivity activity = Robolectric.buildActivity(GalleryDetailViewActivity.class, view).setup().get();
		// A VIEW intent pages only its own URI, even though the media store holds two pictures.
		assertEquals(1, pager(activity).getAdapter().getCount());
		assertEquals(uri, activity.getCurrentImageUri());
		// The editor gets the raw URI to view, not a card.
		activity.findViewById(R.id.edit).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getData());
		// The default of true means this passes only if the extra is present and false.
		assertFalse(started.getBooleanExtra("internal_launch", true));
		assertNull(started.getSerializableExtra("card_data"));
	}
}
