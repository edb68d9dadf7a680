package mobi.fenririx.mobile.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mobi.fenririx.mobile.vending.PurchaseFixture.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureFixture;

import server.Server;

/**
 * The purchase screen opened from a locked frame of a paid pack in the editor, with the catalogue
 * and pictures from the stand-in server and the device's store as the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseScreenTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	private EditPictureActivity editor;
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		// The server's data lives directly in the folder's root.
		File data = folder.getRoot();
		packFiles(data);
		server = new Server(data);
		server.start();

		// The catalogue sync as the app runs it.
		DecorationsSyncService sync = Robolectric.buildService(DecorationsSyncService.class).create().startCommand(0, 1).get();
		DecorationsSyncService.Binder binder = (DecorationsSyncService.Binder) sync.onBind(new Intent());
		Looping.idleUntil(() -> !binder.isRunning());
		// What the store is given for the pack: its listing.
		IInAppBillingService.list("" + PACK, "$1.99", "Summer pack", "Warm frames for sunny pictures");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void lockedFrameOpensTheScreenWithThePackFromTheServer() throws Exception {
		PurchaseActivity screen = openFromTheEditor();
		assertEquals("summer", text(screen, R.id.title));
		assertEquals("Summer pack", text(screen, R.id.pack_title));
		Button buy = (Button) screen.findViewById(R.id.button_buy);
		assertTrue(buy.isEnabled());
		assertEquals("$1.99", buy.getText().toString());

		// The header with the store's description and the pack's store icon, then one row per card.
		ListView list = (ListView) screen.findViewById(R.id.list);
		// One header plus one row per card: 1 + 2 = 3.
		assertEquals(3, list.getAdapter().getCount());
		Looping.idleUntil(() -> {
			// Laid out again on each poll, tall enough for all three rows to be children, so rows
			// whose pictures arrive late are checked again.
			list.layout(0, 0, 480, 4000);
			return list.getChildCount() == 3 && picture(list.getChildAt(0), R.id.pack_image) != 0
					&& picture(list.getChildAt(1), R.id.img) != 0 && picture(list.getChildAt(2), R.id.img) != 0;
		});
		assertEquals("Warm frames for sunny pictures", text(list.getChildAt(0), R.id.pack_description));
		// The PNGs are RGB, so each pixel reads back as opaque: green 0x00FF00 becomes 0xFF00FF00.
		assertEquals(0xFF00FF00, picture(list.getChildAt(0), R.id.pack_image));
		assertEquals(0xFF0000FF, picture(list.getChildAt(1), R.id.img));
		assertEquals(0xFFFFFF00, picture(list.getChildAt(2), R.id.img));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void buyingEndsUnpaidAndTheFrameStaysLocked() throws Exception {
		PurchaseActivity screen = openFromTheEditor();
		screen.findViewById(R.id.button_buy).performClick();
		// Lets the store's answer and the dialog it leads to run.
		idle();
		// The store refuses the sale: the screen says so and stays, nothing is saved as bought.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.message).startsWith("Error purchasing"));
		assertFalse(screen.isFinishing());
		// The lock is checked in the database, not only on screen.
		assertTrue(new Decorations(AppImpl.from(screen).db()).isLocked(screen, PAID_GROUP));

		screen.findViewById(R.id.backButton).performClick();
		backToTheEditor(screen);
		assertTrue(shown(item(PAID_FRAME), R.id.lock));

		// A store that no longer lists the pack: the screen gives up at once.
		IInAppBillingService.reset();
		item(PAID_FRAME).performClick();
		// Robolectric only records the start, so the screen is built by hand from the recorded
		// intent.
		Intent again = shadowOf(editor).getNextStartedActivityForResult().intent;
		PurchaseActivity gone = Robolectric.buildActivity(PurchaseActivity.class, again).setup().get();
		Looping.idleUntil(gone::isFinishing);
		assertEquals("Google Play error. Try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedPackWithoutTheStoresSignatureIsRefusedAndStaysLocked() throws Exception {
		// The test's own call: the store's account owns the pack, but the stand-in store has no
		// key of the app's maker, so its purchase data carries no signature that verifies.
		IInAppBillingService.own("" + PACK);
		PurchaseActivity screen = openFromTheEditor();
		// The unverified purchase is refused without any toast.
		assertNull(ShadowToast.getLatestToast());
		Button buy = (Button) screen.findViewById(R.id.button_buy);
		assertTrue(buy.isEnabled());
		assertEquals("$1.99", buy.getText().toString());
		assertTrue(new Decorations(AppImpl.from(screen).db()).isLocked(screen, PAID_GROUP));

		screen.findViewById(R.id.backButton).performClick();
		backToTheEditor(screen);
		assertTrue(shown(item(PAID_FRAME), R.id.lock));
	}

	/** The editor, the frames strip, the paid group opened, its locked frame tapped. */
	private PurchaseActivity openFromTheEditor() throws Exception {
		// Opening from the editor also stores request, which backToTheEditor needs.
		editor = EditPictureFixture.start(EditPictureFixture.galleryIntent());
		editor.findViewById(R.id.selectFrame_button).performClick();
		idle();
		row(editor, "GroupItem", "group", PAID_GROUP).performClick();
		View row = item(PAID_FRAME);
		assertTrue(shown(row, R.id.lock));
		row.performClick();
		request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(PACK, request.intent.getLongExtra("pack", 0));
		assertEquals(11, request.requestCode);
		return open(request.intent);
	}

	private static PurchaseActivity open(Intent intent) throws InterruptedException {
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		Button buy = (Button) screen.findViewById(R.id.button_buy);
		// The buy button reads "Wait..." until the store answers; after that the screen is ready
		// to check.
		Looping.idleUntil(() -> !"Wait...".contentEquals(buy.getText()));
		return screen;
	}

	private void backToTheEditor(Activity screen) {
		assertTrue(screen.isFinishing());
		// Results are not returned on their own: the screen's result code and intent are handed to
		// the editor, and the looper is idled so the editor can act on them.
		shadowOf(editor).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private View item(long id) {
		return row(editor, "DecorationItem", "decoration", id);
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The centre pixel of an ImageView's bitmap, 0 while it has none. */
	private static int picture(View root, int id) {
		ImageView image = (ImageView) root.findViewById(id);
		// 0 also stands for no drawable yet, or a drawable that is not a bitmap. With the opaque
		// test images a real pixel never reads 0.
		if (!(image.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) image.getDrawable()).getBitmap() == null) {
			return 0;
		}
		android.graphics.Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
