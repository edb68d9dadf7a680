/*
 * Robolectric tests of the share menu that the editor's action button opens. Each test starts the
 * editor through EditPictureFixture and opens the menu with open(). It then checks which rows are
 * visible, taps one and reads what the tap started. next() waits for the activity that receives
 * the render, and linkUpload() pulls the ShareLinkService request out of the started-service
 * queue. Link rows are checked by matching the link_id of the upload request against the URL in
 * the message extra, and the timer drop-downs by the show_time extra they add.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.galleryIntent;
import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.sharelink.ShareLinkService;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

/** The editor's share menu: which rows it offers, and what each chosen row hands the rendered picture to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogEditorTest {
	/**
	 * Ends in a space, so appending a MIME type gives the "action type" string that
	 * ShareApps.install is given, the same shape as the VIEW entry used for the MMS app.
	 */
	private static final String SEND = "android.intent.action.SEND ";

	@Before
	public void setUp() throws ReflectiveOperationException {
		// Runs before every test so that singletons built by an earlier test's editor do not carry
		// over.
		AppSingletons.reset();
		GalleryPictures.startMediaProvider();
	}

	/**
	 * Taps the action button and returns the newest dialog Robolectric recorded, which is the
	 * share menu only if the tap opened one.
	 */
	private static Dialog open(EditPictureActivity a) {
		a.findViewById(R.id.action_button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the render and returns the next activity started after it. */
	static Intent next(android.app.Activity a) throws InterruptedException {
		// A one-element array, because the lambda below cannot assign a local variable; it keeps
		// the intent found by the condition.
		final Intent[] got = new Intent[1];
		// Idles the looper until the shadow reports a started activity; getNextStartedActivity
		// consumes the entry, so a later call never returns the same intent again.
		Looping.idleUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		return got[0];
	}

	/**
	 * Drains started services in order and returns the first ShareLinkService intent, or null once
	 * the queue is empty; skipped entries are consumed and are gone for later calls.
	 */
	static Intent linkUpload(android.app.Activity a) {
		Intent service;
		while ((service = shadowOf(a).getNextStartedService()) != null) {
			if (ShareLinkService.class.getName().equals(service.getComponent().getClassName())) {
				return service;
			}
		}
		return null;
	}

	/**
	 * BitmapFactory returns null for bytes that are not an image, so true means the URI opens to a
	 * decodable picture; the stream is closed either way.
	 */
	private static boolean isPicture(EditPictureActivity a, Uri uri) throws Exception {
		try (InputStream in = a.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in) != null;
		}
	}

	/**
	 * The id must be present in the dialog, since findViewById then returns null and this throws;
	 * GONE and INVISIBLE both count as not shown.
	 */
	private static boolean shown(Dialog d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void offersInstalledAppsAndHandsThemTheRender() throws Exception {
		Dialog d = open(start(galleryIntent()));
		// Only what needs no other app: the gallery, a link, other apps.
		assertTrue(shown(d, R.id.text_gallery) && shown(d, R.id.text_sendlink) && shown(d, R.id.text_other));
		// Every app-specific row, bcam and game included, is hidden while no matching app is
		// installed.
		for (int id : new int[] {R.id.text_fb, R.id.text_fb_messenger, R.id.text_instagram, R.id.text_whatsapp, R.id.text_sms,
				R.id.text_icq, R.id.text_bcam, R.id.text_game}) {
			assertFalse(shown(d, id));
		}
		// Four packages are registered for image SEND; a second editor is started after the
		// installs, and its menu must show their four rows.
		ShareApps.install("com.instagram.android", "com.instagram.Share", SEND + "image/*");
		ShareApps.install("com.icq.mobile.client", "com.icq.Share", SEND + "image/*");
		ShareApps.install("com.facebook.orca", "com.facebook.orca.Share", SEND + "image/*");
		ShareApps.install("com.facebook.katana", "com.facebook.katana.Share", SEND + "image/*");

		EditPictureActivity a = start(galleryIntent());
		d = open(a);
		for (int id : new int[] {R.id.text_fb, R.id.text_fb_messenger, R.id.text_instagram, R.id.text_icq}) {
			assertTrue(shown(d, id));
		}
		// apps[i] and rows[i] pair up: tapping the row at index i must send to the package at
		// index i.
		String[] apps = {"com.instagram.android", "com.icq.mobile.client", "com.facebook.orca"};
		int[] rows = {R.id.text_instagram, R.id.text_icq, R.id.text_fb_messenger};
		for (int i = 0; i < rows.length; i++) {
			// The menu is opened anew for each tap; the send intent's stream extra must decode as
			// an image, the rendered picture.
			open(a).findViewById(rows[i]).performClick();
			Intent sent = next(a);
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(apps[i], sent.getPackage());
			assertTrue(isPicture(a, (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
		}
		// Facebook goes through its SDK's share dialog.
		open(a).findViewById(R.id.text_fb).performClick();
		// The fb row starts an SDK activity instead of a direct send, so only the component class
		// is checked.
		assertEquals("com.facebook.FacebookActivity", next(a).getComponent().getClassName());
	}

	@Test
	public void timerRowsUploadALinkThatLivesTheChosenTime() throws Exception {
		// Registers the apps the two link rows send to: a text/plain SEND handler and a handler
		// for the SMS VIEW type.
		ShareApps.install("com.whatsapp", "com.whatsapp.Share", SEND + "text/plain");
		ShareApps.install("com.android.mms", "com.android.mms.Compose", "android.intent.action.VIEW vnd.android-dir/mms-sms");
		EditPictureActivity a = start(galleryIntent());
		Dialog d = open(a);
		// While a timer list is open a tap on a row only closes the list.
		View smsTimer = d.findViewById(R.id.timer_sms);
		// Opening the SMS row's timer list first, so the following row tap meets an open list.
		smsTimer.findViewById(R.id.button).performClick();
		d.findViewById(R.id.text_whatsapp).performClick();
		// The dialog is still up and no activity was started, so the tap only closed the list.
		assertTrue(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Picks 1 hour for the SMS row.
		smsTimer.findViewById(R.id.button).performClick();
		ViewGroup list = (ViewGroup) smsTimer.findViewById(R.id.dropdown_list);
		// Tag 1 is the hour entry, as the show_time of 3600 seconds asserted below confirms.
		list.findViewWithTag(1).performClick();
		d.findViewById(R.id.text_sms).performClick();
		Intent sms = next(a);
		assertEquals("com.android.mms", sms.getComponent().getPackageName());
		Intent upload = linkUpload(a);
		assertNotNull(upload);
		assertEquals("mobi.fenririx.mobile.SHARE_LINK", upload.getAction());
		// The SMS body is the share URL followed by the link_id of the upload request, tying the
		// message to that upload.
		assertEquals("http://share.example/i/" + upload.getStringExtra("link_id"), sms.getStringExtra("sms_body"));
		assertTrue(isPicture(a, (Uri) upload.getParcelableExtra("photo_uri")));
		// show_time is the chosen timer in seconds (3600 for one hour); life_time is asserted
		// separately as 864000.
		assertEquals(3600, upload.getIntExtra("show_time", 0));
		assertEquals(864000, upload.getIntExtra("life_time", 0));
		assertNotNull(upload.getStringExtra("device_timestamp"));

		// No timer chosen on the WhatsApp row: a link that does not expire.
		open(a).findViewById(R.id.text_whatsapp).performClick();
		Intent whatsapp = next(a);
		assertEquals("com.whatsapp/com.whatsapp.Share", whatsapp.getComponent().flattenToString());
		// Reads the upload for this tap; the earlier linkUpload call has already consumed the SMS
		// upload.
		upload = linkUpload(a);
		assertEquals("http://share.example/i/" + upload.getStringExtra("link_id"), whatsapp.getStringExtra(Intent.EXTRA_TEXT));
		// With no timer chosen, the extra is absent altogether, not zero.
		assertFalse(upload.hasExtra("show_time"));

		// A week on the WhatsApp row: a link that lives seven days.
		d = open(a);
		View whatsappTimer = d.findViewById(R.id.timer_whatsapp);
		whatsappTimer.findViewById(R.id.button).performClick();
		((ViewGroup) whatsappTimer.findViewById(R.id.dropdown_list)).findViewWithTag(3).performClick();
		d.findViewById(R.id.text_whatsapp).performClick();
		// The send intent is only consumed here; the upload is read from the service queue after
		// it.
		next(a);
		assertEquals(7 * 24 * 3600, linkUpload(a).getIntExtra("show_time", 0));
	}
}
