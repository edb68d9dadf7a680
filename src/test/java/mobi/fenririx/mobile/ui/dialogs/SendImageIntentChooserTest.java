package mobi.fenririx.mobile.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.share.ShareApps;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;

/** The chooser the share menu opens for "other apps": image-taking apps, most used first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendImageIntentChooserTest {
	private Uri picture;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		File file = GalleryPictures.put("IMG_1.jpg", 1000000L, 0xFFFF0000);
		GalleryPictures.startMediaProvider();
		// The picture's content Uri is kept, since the sent intent has to carry it as
		// EXTRA_STREAM.
		picture = GalleryPictures.uriOf(file);
		ShareApps.install("org.example.alpha", "org.example.alpha.Send", "android.intent.action.SEND image/*");
		ShareApps.install("org.example.beta", "org.example.beta.Send", "android.intent.action.SEND image/*");
		ShareApps.install("org.example.gamma", "org.example.gamma.Send", "android.intent.action.SEND image/*");
		ShareApps.install("org.example.notes", "org.example.notes.Send", "android.intent.action.SEND text/plain");
	}

	/** The viewer's share menu, then "other apps". */
	private static ListView chooser(GalleryDetailViewActivity viewer) {
		viewer.findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_other).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser instanceof SendImageIntentChooserDialog);
		// The list is the first child of the dialog's content view.
		return (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String packages(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName).append(' ');
		}
		// Joins package names with spaces; trim drops the trailing one.
		return b.toString().trim();
	}

	@Test
	public void listsImageAppsMostUsedFirstAndSendsToThePickedOne() throws Exception {
		Intent intent = new Intent().putExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI, picture);
		GalleryDetailViewActivity viewer = Robolectric.buildActivity(GalleryDetailViewActivity.class, intent).setup().get();
		ListView list = chooser(viewer);
		// Never used: by name (this app's own editor takes pictures too). The app that only takes
		// text is not offered.
		assertEquals("mobi.fenririx.editork org.example.alpha org.example.beta org.example.gamma", packages(list));
		// In the never-used order, position 3 is the gamma app.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent sent = shadowOf(viewer).getNextStartedActivity();
		assertEquals("org.example.gamma/org.example.gamma.Send", sent.getComponent().flattenToString());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(picture, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Idling runs the queued dismissal, so the chooser is closed before it is opened again.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Used once: first; then the later of two equally used.
		list = chooser(viewer);
		// Gamma, used once, moves to the front; the others keep their name order.
		assertEquals("org.example.gamma mobi.fenririx.editork org.example.alpha org.example.beta", packages(list));
		// Position 3 is now beta, so beta and gamma have each been used once.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		list = chooser(viewer);
		// Of the two, beta was used more recently and is listed first.
		assertEquals("org.example.beta org.example.gamma mobi.fenririx.editork org.example.alpha", packages(list));
	}
}
