/*
 * Builds an OuterShadowDecorator from an attribute set, adds one child by hand that fills it, and
 * runs the finish-inflate, measure, layout and draw steps at exactly 100 by 100 px. The tests then
 * check where the child ends up.
 */
package mobi.fenririx.mobile.ui.common.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.mobile.common.R;

/** OuterShadowDecorator: its child, with the shadow drawn around it. */
@RunWith(RobolectricTestRunner.class)
public class OuterShadowDecoratorTest {

	/** A decorator of exactly 100 x 100 px around a child that fills it, laid out and drawn. */
	private static View childOf(AttributeSet attrs) {
		OuterShadowDecorator decorator = new OuterShadowDecorator(RuntimeEnvironment.getApplication(), attrs);
		View child = new View(RuntimeEnvironment.getApplication());
		decorator.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The child is added in code, not inflated, so the hook the decorator relies on is called
		// directly, before any measuring.
		decorator.onFinishInflate();
		int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		decorator.measure(exactly, exactly);
		decorator.layout(0, 0, 100, 100);
		decorator.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		return child;
	}

	@Test
	public void aChildFillingTheGivenSizeLeavesRoomForTheShadow() {
		View child = childOf(Robolectric.buildAttributeSet().addAttribute(R.attr.shadowRadius, "8px").build());
		// An 8 px radius takes 8 px from each side: 100 - 8 = 92 on the right and at the bottom.
		assertEquals(new Rect(8, 8, 92, 92), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
	}

	@Test
	public void aLayoutWithoutAShadowRadiusShowsTheChild() {
		View child = childOf(Robolectric.buildAttributeSet().build());
		// With no radius attribute the child gets the whole 100 px width.
		assertEquals(100, child.getWidth());
	}
}
