/*
 * Exercises RateUtils' decisions and the prompt activities through Robolectric, seeding and
 * reading default SharedPreferences keys such as the picture count, the shown flags and the image
 * countdowns. The prompt helper calls RateUtils.rate and reports the activity it started together
 * with its dialogId, so each test can assert which prompt a given state opens. DialogProxyActivity
 * is built directly with a dialogId to drive the dialog buttons. After each click the main looper
 * is idled before the test checks that the activity finished.
 */
package mobi.fenririx.mobile.ui.dialogs;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.galleryIntent;
import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteSecondDialog;
import mobi.fenririx.mobile.ui.dialogs.share.ShareApps;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

/** The rate, invite and +1 prompts: when they come, and what answering them does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromptDialogsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws ReflectiveOperationException {
		AppSingletons.reset();
		// The application's default SharedPreferences, the same store whose values the prompt
		// checks below react to.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The prompt RateUtils.rate opens now: "DialogProxyActivity 3", "PlusDialogActivity -1", or null. */
	private static String prompt(Activity a) {
		RateUtils.rate(a);
		// getNextStartedActivity consumes the next started intent, so repeated calls do not see
		// the same one twice.
		Intent i = shadowOf(a).getNextStartedActivity();
		// The regex strips everything up to the last dot of the short class name. An intent
		// without a dialogId gives -1.
		return i == null ? null : i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getIntExtra("dialogId", -1);
	}

	private static Activity proxy(int dialogId) {
		// The dialogId extra picks which dialog the proxy shows; after setup() that dialog is the
		// latest one.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DialogProxyActivity.class).putExtra("dialogId", dialogId);
		return Robolectric.buildActivity(DialogProxyActivity.class, i).setup().get();
	}

	/** Runs the dismiss messages the dialogs post. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Dialog d) {
		// Expects the ListView to be the first child of the dialog's content view.
		return (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Picks the row of the app pkg (null: "more apps") and returns what that started, or null if not listed. */
	private static Intent pick(Activity a, Dialog d, String pkg) {
		ListView list = list(d);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ResolveInfo r = (ResolveInfo) list.getAdapter().getItem(i);
			// A null adapter item is the "more apps" row, so a null pkg matches only that row;
			// otherwise the row's activity package has to equal pkg.
			if (pkg == null ? r == null : r != null && pkg.equals(r.activityInfo.packageName)) {
				// performItemClick needs a row view, which is built fresh from the adapter with no
				// convertView.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				// Every successful pick is expected to dismiss the dialog and finish the proxy
				// activity.
				assertFalse(d.isShowing());
				assertTrue(a.isFinishing());
				return shadowOf(a).getNextStartedActivity();
			}
		}
		// No matching row: callers assert null for an app that the dialog does not list.
		return null;
	}

	@Test
	public void editorShareCountsThePictureAndOpensTheRatePrompt() throws Exception {
		GalleryPictures.startMediaProvider();
		// Seeding 2 means the single share from the editor brings the count to 3, and the test
		// expects the rate prompt at that count.
		prefs.edit().putFloat(RateUtils.PICTURES_COUNT_KEY, 2f).commit();
		EditPictureActivity a = start(galleryIntent());
		a.findViewById(R.id.action_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_gallery).performClick();
		// Choosing the gallery in the share dialog ends with the editor finishing, which idleUntil
		// waits for.
		Looping.idleUntil(a::isFinishing);
		assertEquals(3f, prefs.getFloat(RateUtils.PICTURES_COUNT_KEY, 0), 0);
		Intent rate = null;
		// Drains every started intent and keeps the last DialogProxyActivity one, whatever else
		// the editor started.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			rate = DialogProxyActivity.class.getName().equals(i.getComponent().getClassName()) ? i : rate;
		}
		assertEquals(3, rate.getIntExtra("dialogId", -1));
	}

	@Test
	public void rateWaitsSevenMorePicturesWhenDeclinedAndNeverComesBackOnceRated() {
		// The invite and +1 prompts already answered.
		prefs.edit().putFloat(RateUtils.PICTURES_COUNT_KEY, 3f).putBoolean(RateUtils.KEY_IS_INVITE_SHOWN, true)
				.putBoolean(RateUtils.KEY_IS_PLUS_SHOWN, true).commit();
		Activity a = proxy(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertTrue(a.isFinishing());
		// Declined at a count of 3, no prompt follows at 3; at 10, seven pictures later, dialog 3
		// is opened again.
		assertNull(prompt(a));
		prefs.edit().putFloat(RateUtils.PICTURES_COUNT_KEY, 10f).commit();
		assertEquals("DialogProxyActivity 3", prompt(a));

		a = proxy(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		idle();
		// The negative button opens the store page for the app's package and finishes the proxy.
		assertEquals("market://details?id=mobi.fenririx.editork", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
		prefs.edit().putFloat(RateUtils.PICTURES_COUNT_KEY, 30f).commit();
		// Once the app is rated, even a count of 30 brings no rate prompt.
		assertNull(prompt(a));
		// Unanswered, the invite comes before the +1, and neither without a network.
		prefs.edit().putBoolean(RateUtils.KEY_IS_PLUS_SHOWN, false).commit();
		// With only the +1 unanswered, rate starts PlusDialogActivity, which carries no dialogId,
		// hence -1.
		assertEquals("PlusDialogActivity -1", prompt(a));
		prefs.edit().putBoolean(RateUtils.KEY_IS_INVITE_SHOWN, false).commit();
		assertEquals("DialogProxyActivity 7", prompt(a));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertNull(prompt(a));
	}

	@Test
	public void inviteLeadsToTheMessagingAppsThenToAllOthers() throws Exception {
		// Each app gets one activity accepting SEND of plain text, the kind of intent the invite
		// sends.
		String send = "android.intent.action.SEND text/plain";
		ShareApps.install("com.whatsapp", "com.whatsapp.Share", send);
		ShareApps.install("com.facebook.katana", "com.facebook.katana.Share", send);
		ShareApps.install("org.example.chat", "org.example.chat.Send", send);

		Activity a = proxy(7);
		// On dialog 7 the negative button goes on to dialog 11, finishes the proxy, marks the
		// invite shown and stores 14 as the invite countdown.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		idle();
		Intent first = shadowOf(a).getNextStartedActivity();
		assertEquals(11, first.getIntExtra("dialogId", -1));
		assertTrue(a.isFinishing());
		assertTrue(prefs.getBoolean(RateUtils.KEY_IS_INVITE_SHOWN, false));
		assertEquals(14, prefs.getInt(RateUtils.KEY_IMAGES_TO_SHOW_INVITE, 0));

		a = proxy(11);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof InviteFirstDialog);
		// The two messaging apps and "more apps".
		assertEquals(3, list(d).getAdapter().getCount());
		// The third chat app is not in the first list, so pick clicks nothing and returns null.
		assertNull(pick(a, d, "org.example.chat"));
		Intent sent = pick(a, d, "com.whatsapp");
		assertEquals("com.whatsapp/com.whatsapp.Share", sent.getComponent().flattenToString());
		// The shared text ends with the store details link for the app's own package.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=mobi.fenririx.editork"));
		// Facebook invites through its own dialog, after a Facebook login. (No Google Play
		// services on this device: the SDK's advertising-id lookup finds no service.)
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		a = proxy(11);
		// Picking this app starts the SDK's login activity instead of a share intent.
		assertEquals("com.facebook.FacebookActivity", pick(a, ShadowDialog.getLatestDialog(), "com.facebook.katana").getComponent().getClassName());
		a = proxy(11);
		// The "more apps" row, matched by passing null, leads to dialog 12.
		assertEquals(12, pick(a, ShadowDialog.getLatestDialog(), null).getIntExtra("dialogId", -1));

		a = proxy(12);
		d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof InviteSecondDialog);
		// Dialog 12 lists one app, the chat app that dialog 11 left out.
		assertEquals(1, list(d).getAdapter().getCount());
		sent = pick(a, d, "org.example.chat");
		assertEquals("org.example.chat/org.example.chat.Send", sent.getComponent().flattenToString());
		// Going through the second dialog leaves the invite countdown at 14.
		assertEquals(14, prefs.getInt(RateUtils.KEY_IMAGES_TO_SHOW_INVITE, 0));
	}

	@Test
	public void plusOneOpensTheStorePageAndEndsThePrompt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlusDialogActivity.class);
		Activity a = Robolectric.buildActivity(PlusDialogActivity.class, intent).setup().get();
		// Cancelling finishes the activity and sets the countdown to 12, but leaves
		// KEY_IS_PLUS_SHOWN false, so the prompt can come back.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(12, prefs.getInt(RateUtils.KEY_IMAGES_TO_SHOW_PLUS, 0));
		assertFalse(prefs.getBoolean(RateUtils.KEY_IS_PLUS_SHOWN, false));

		a = Robolectric.buildActivity(PlusDialogActivity.class, intent).setup().get();
		// The +1 button starts the store page for a result, sets the shown flag and moves the
		// countdown to 19.
		ShadowDialog.getLatestDialog().findViewById(R.id.plus_one_button).performClick();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("https://play.google.com/store/apps/details?id=mobi.fenririx.editork", started.intent.getDataString());
		assertTrue(a.isFinishing());
		assertTrue(prefs.getBoolean(RateUtils.KEY_IS_PLUS_SHOWN, false));
		assertEquals(19, prefs.getInt(RateUtils.KEY_IMAGES_TO_SHOW_PLUS, 0));
	}
}
