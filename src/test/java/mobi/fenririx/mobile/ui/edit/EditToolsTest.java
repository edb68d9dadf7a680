/*
 * Robolectric tests of the tools over the picture: the sharpen toggle, the caption and its
 * frame-driven style, the watermark, the crop-and-rotate drop-down and dragging on the gesture
 * overlay. Each test starts the editor through EditPictureFixture.start, taps the tool's view and
 * reads the effect back from the card, the frame provider or the view's own state. pickFrame is
 * shared with EditActionsTest: it scrolls the frames strip row by row until it finds the title.
 * transform opens the drop-down, taps one entry by its tag and checks that the list opens and
 * closes.
 */
package mobi.fenririx.mobile.ui.edit;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.Looping;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;
import mobi.fenririx.mobile.ui.edit.widget.CaptionEditText;

/** The tools over the picture: sharpen, caption, watermark, the transform drop-down and dragging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditToolsTest {

	@Before
	public void freshApp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}

	/** Opens the frames strip and taps the frame whose caption reads the title. */
	static void pickFrame(EditPictureActivity a, String title) {
		// Opens the frames strip; idle() lets its list lay out.
		a.findViewById(R.id.selectFrame_button).performClick();
		idle();
		HListView list = (HListView) a.findViewById(R.id.filterSelector);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// The list only lays out rows on screen, so each position is scrolled to first; the
			// position goes in the upper 32 bits of the long passed to setScrollTo.
			list.setScrollTo((long) p << 32);
			idle();
			// Turns the adapter position into a child index: position 5 with position 3 first on
			// screen is child 2.
			View row = list.getChildAt(p - list.getFirstVisiblePosition());
			TextView text = (TextView) row.findViewById(R.id.text);
			// Rows without a text view are skipped; contentEquals compares against any
			// CharSequence the view holds.
			if (text != null && title.contentEquals(text.getText())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	@Test
	public void sharpenToggles() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		View sharpen = a.findViewById(R.id.toggleSharpen_button);
		// One tap sets sharpness to 1 and selects the button, a second sets 0 and clears it.
		sharpen.performClick();
		assertEquals(1, card(a).sharpness);
		assertTrue(sharpen.isSelected());
		sharpen.performClick();
		assertEquals(0, card(a).sharpness);
		assertFalse(sharpen.isSelected());
	}

	@Test
	public void captionTypedAndStyledFromTheFrame() throws Exception {
		syncedCatalogue();
		EditPictureActivity a = start(galleryIntent());
		// The caption comes from its stub only when first asked for.
		assertNull(captionIn(a.findViewById(R.id.content)));
		a.findViewById(R.id.toggleTextMode_button).performClick();
		CaptionEditText caption = captionIn(a.findViewById(R.id.content));
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertTrue(card(a).withCaption);
		// Typing writes straight into the card's caption.
		caption.setText("Hello");
		assertEquals("Hello", card(a).caption);
		// Without a frame it takes the plain frame's style: white, monospace.
		assertEquals(Color.WHITE, caption.getCurrentTextColor());
		pickFrame(a, "Green");
		// The Green frame's row gives yellow text, and its text_style of 1 shows as a bold
		// typeface.
		assertEquals(Color.YELLOW, caption.getCurrentTextColor());
		assertTrue(caption.getTypeface().isBold());
		// The text button again hides it and leaves no caption on the card's render.
		a.findViewById(R.id.toggleTextMode_button).performClick();
		assertFalse(card(a).withCaption);
		assertEquals(View.GONE, caption.getVisibility());
	}

	/**
	 * Depth-first search that returns the first CaptionEditText in child order, or null when there
	 * is none.
	 */
	private static CaptionEditText captionIn(View v) {
		if (v instanceof CaptionEditText) {
			return (CaptionEditText) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				CaptionEditText c = captionIn(g.getChildAt(i));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	@Test
	public void watermarkTapCycles() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		ImageView watermark = (ImageView) a.findViewById(R.id.watermarkView);
		assertNotNull(watermark.getDrawable());
		// Three taps starting from the default give watermark values 2, 1, 2.
		int[] expected = { 2, 1, 2 };
		for (int w : expected) {
			watermark.performClick();
			assertEquals(w, card(a).watermark);
		}
		// After those taps the view's tag is 1 while the card holds 2, so the tag and the card
		// value are different numbers.
		assertEquals(Integer.valueOf(1), watermark.getTag());
	}

	private static void transform(EditPictureActivity a, int index) {
		DropDownList drop = (DropDownList) a.findViewById(R.id.cropResize_dropDownList);
		drop.findViewById(R.id.button).performClick();
		assertTrue(drop.isExpanded());
		drop.findViewById(R.id.dropdown_list).findViewWithTag(index).performClick();
		assertFalse(drop.isExpanded());
	}

	@Test
	public void transformDropDown() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		CardData card = card(a);
		PictureRendererFrameProvider provider = ReflectionHelpers.getField(a, "frameProvider");
		transform(a, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.cropResizeOverlay).getVisibility());
		// Entry 1 changes the orientation, and the renderer's orientation follows the card's.
		int before = card.getOrientation();
		transform(a, 1);
		assertNotEquals(before, card.getOrientation());
		assertEquals(card.getOrientation(), provider.getOrientation());
		transform(a, 2);
		assertEquals(card.getOrientation(), provider.getOrientation());
		// Entries 0, 1 and 2 each add one bit to geometryOperations: 1 | 2 | 4 = 7.
		assertEquals(1 | 2 | 4, card.geometryOperations);
		// Bordered square and original shape swap, and the picture is loaded again for the new shape.
		int shape = card.sourceType;
		int height = provider.getFrameHeight();
		transform(a, 3);
		assertEquals(1 - shape, card.sourceType);
		Looping.idleUntil(() -> provider.getFrameHeight() != height);
		transform(a, 3);
		assertEquals(shape, card.sourceType);
	}

	@Test
	public void draggingPansAndShowsTheOriginal() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		View overlay = a.findViewById(R.id.gestureOverlay);
		View watermark = a.findViewById(R.id.watermarkView);
		long t = SystemClock.uptimeMillis();
		// A 60-pixel drag to the right; idling 300 ms lets the delayed updates run, hiding the
		// watermark and setting the card's matrix while the finger is down.
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, watermark.getVisibility());
		assertNotNull(card(a).matrix);
		// Lifting the finger brings the watermark back after the same idle.
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, watermark.getVisibility());
	}
}
