// Stand-in for the com.balysv material-menu library (MaterialMenuView), which no registry serves:
// a clickable view showing a MaterialMenuDrawable, with only the members this app calls.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Menu button drawing the burger/arrow icon; setTransformationOffset moves the icon between its
 * states.
 */
public class MaterialMenuView extends View {

	private final MaterialMenuDrawable drawable;

	public MaterialMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Always white with a 2dp stroke; the library takes colour and stroke from layout
		// attributes.
		drawable = new MaterialMenuDrawable(Color.WHITE, 2f * getResources().getDisplayMetrics().density);
		drawable.setCallback(this);
		setClickable(true);
	}

	public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value) {
		drawable.setTransformationOffset(animationState, value);
	}

	@Override
	protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawable.draw(canvas);
	}
}
