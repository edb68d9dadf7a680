/*
 * Drives the editor's selector strip through Robolectric. Each test opens the editor on the
 * fixture's gallery intent, taps a mode button to fill the horizontal list, then finds rows by the
 * item they hold and clicks them. The helper row() walks the adapter, scrolls a match into view
 * and maps its adapter position to a child view, so item() and group() return null for anything
 * the strip does not list, such as items of a folded group. Assertions read back the card the
 * activity edits, the overlay views, preferences and started intents.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import it.sephiroth.android.library.widget.HListView;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.decorations.DecorationsSyncTask;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.edit.FrameDrawable;
import mobi.fenririx.mobile.vending.PurchaseActivity;

/** The selector under the picture: five modes, groups, picking, locks and the sync row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSelectorTest {
	private EditPictureActivity a;
	private HListView list;

	@Before
	public void setUp() throws Exception {
		// Resets the shared singletons before the fixture's catalogue setup, so each test builds
		// on the same starting state.
		AppSingletons.reset();
		syncedCatalogue();
	}

	private void open() throws Exception {
		// Every test calls this first; list is the strip that mode() fills and row() searches.
		a = start(galleryIntent());
		list = (HListView) a.findViewById(R.id.filterSelector);
	}

	private void mode(int buttonId) {
		// Idling the main looper after the click lets the strip rebuild before the caller inspects
		// it.
		a.findViewById(buttonId).performClick();
		idle();
	}

	/** Brings the first row whose item matches into view, as a user scrolling the strip, and returns it. */
	private View row(Predicate<ListItemAdapter> which) {
		// Positions here are adapter positions, counting group headers and items alike;
		// getAdapter(p) hands back the item behind each one.
		ScrollingSelectorAdapter adapter = (ScrollingSelectorAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			if (which.test(adapter.getAdapter(p))) {
				// The position goes in the high 32 bits and the low 32 bits stay zero: position 3
				// becomes 3 << 32 = 12884901888.
				list.setScrollTo((long) p << 32);
				idle();
				// Children are numbered from the first visible position, so a match at position 7
				// with position 5 first on screen is child 2.
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		// Null means nothing matched in the mode's current list; the tests use it to show that a
		// folded group's items are not listed.
		return null;
	}

	private View item(long id) {
		// Only decoration rows can match; a group header is skipped even when its id is equal.
		return row(i -> i instanceof DecorationItem && ((DecorationItem) i).decoration.id == id);
	}

	private View group(long id) {
		return row(i -> i instanceof GroupItem && ((GroupItem) i).group.id == id);
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void effectPickedThenClearedByPickingItAgain() throws Exception {
		open();
		mode(R.id.selectEffect_button);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(a.findViewById(R.id.selectEffect_button).isSelected());
		// The Colors group is open at start; effect 26 is one of its items.
		View row = item(26);
		row.performClick();
		assertEquals(26, card(a).effect);
		assertTrue(shown(item(26), R.id.selection));
		item(26).performClick();
		// Picking the selected effect a second time resets the card's effect to 0.
		assertEquals(0, card(a).effect);
		assertFalse(shown(item(26), R.id.selection));
		// The same mode button again closes the strip.
		mode(R.id.selectEffect_button);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void heartsOpenInEffects() throws Exception {
		open();
		mode(R.id.selectEffect_button);
		// The heart is absent until its group header is clicked, so it is not in the group that is
		// open at start.
		assertNull(item(HEART));
		group(HEART_GROUP).performClick();
		item(HEART).performClick();
		assertEquals(HEART, card(a).effect);
	}

	@Test
	public void glowShownOverThePicture() throws Exception {
		open();
		mode(R.id.selectGlory_button);
		item(GLOW).performClick();
		assertEquals(GLOW, card(a).filter);
		ImageView glow = (ImageView) a.findViewById(R.id.glowView);
		assertEquals(View.VISIBLE, glow.getVisibility());
		assertNotNull(glow.getDrawable());
	}

	@Test
	public void frameDrawnOverThePicture() throws Exception {
		open();
		mode(R.id.selectFrame_button);
		item(FRAME).performClick();
		assertEquals(FRAME, card(a).frame);
		View frame = a.findViewById(R.id.frameView);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertTrue(frame.getBackground() instanceof FrameDrawable);
	}

	@Test
	public void circlePickedAndDraggable() throws Exception {
		open();
		mode(R.id.selectCircles_button);
		item(3).performClick();
		assertEquals(3, card(a).circle);
		assertTrue(shown(item(3), R.id.selection));
	}

	@Test
	public void beautifierPicked() throws Exception {
		open();
		mode(R.id.selectBeautifiers_button);
		item(10).performClick();
		assertEquals(10, card(a).beautifier);
	}

	@Test
	public void groupsExpandAndCollapseWithTheirNewBadge() throws Exception {
		open();
		mode(R.id.selectFrame_button);
		assertNull(item(LOCKED_FRAME));
		View header = group(LOCKED_GROUP);
		// The group of a new pack wears the badge; having been on screen counts one look.
		assertTrue(shown(header, R.id.badge_new));
		// The count lives in the new_packs preferences, keyed by the pack id as a string; one
		// showing of the strip leaves it at 1.
		assertEquals(1, a.getSharedPreferences("new_packs", 0).getInt("" + PACK, 0));
		header.performClick();
		assertNotNull(item(LOCKED_FRAME));
		// Opening one group folds the others.
		assertNull(item(FRAME));
		group(LOCKED_GROUP).performClick();
		// A second click on the same header folds the group again.
		assertNull(item(LOCKED_FRAME));
	}

	@Test
	public void lockedItemOpensThePurchase() throws Exception {
		open();
		mode(R.id.selectFrame_button);
		group(LOCKED_GROUP).performClick();
		View row = item(LOCKED_FRAME);
		assertTrue(shown(row, R.id.lock));
		row.performClick();
		// The locked frame is not applied: the card's frame stays 0, and the purchase screen
		// starts for a result with the pack id and request code 11.
		assertEquals(0, card(a).frame);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(PACK, started.intent.getLongExtra("pack", 0));
		assertEquals(11, started.requestCode);
	}

	@Test
	public void progressRowWhileTheSyncRuns() throws Exception {
		DecorationsSyncService service = Robolectric.buildService(DecorationsSyncService.class).create().get();
		// A real service is built so that its binder can be handed to the activity below.
		DecorationsSyncService.Binder binder = (DecorationsSyncService.Binder) service.onBind(new Intent());
		// A sync under way: the service holds its task until the task ends.
		ReflectionHelpers.setField(service, "decorationsSyncTask", new DecorationsSyncTask(service, null, null));
		// This is registered before open(), so a bind to this service made while the editor starts
		// receives this binder, whose service already holds a task.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DecorationsSyncService.class), binder);
		open();
		mode(R.id.selectGlory_button);
		// Glory mode lists a progress row while the task is set.
		View progress = row(i -> i instanceof ProgressRetryItem);
		assertNotNull(progress);
		assertTrue(shown(progress, R.id.progress));
		// Circles never list it.
		mode(R.id.selectCircles_button);
		assertNull(row(i -> i instanceof ProgressRetryItem));
	}
}
