/*
 * Extends the platform TransitionDrawable so the layers also change size while cross-fading. On
 * each draw, the bounds are interpolated from w0×h0 to w1×h1 by the current transition alpha. The
 * box is kept inside a frame as large as the bigger of the two sizes and pinned to the corner
 * chosen by pos.
 */
package mobi.fenririx.mobile.ui.edit.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

public class TransitionDrawable extends android.graphics.drawable.TransitionDrawable {
	private int w0, h0, w1, h1, pos;
	
	public TransitionDrawable(Drawable[] layers, int w0, int h0, int w1, int h1, int pos) {
		super(layers);
		this.w0 = w0;
		this.h0 = h0;
		this.w1 = w1;
		this.h1 = h1;
		this.pos = pos;
		setBounds(0, 0, w0, h0);
	}

	@Override
	public void draw(Canvas canvas) {
		int n1 = getAlphaValue();
		int n0 = 0xFF - n1;
		// Linear blend by alpha out of 255; for example w0 100, w1 200 and alpha 128 give (200*128
		// + 100*127) / 255 = 150.
		int w = (w1 * n1 + w0 * n0) / 0xFF;
		int h = (h1 * n1 + h0 * n0) / 0xFF;
		// The larger size in each dimension is the fixed frame the growing or shrinking box is
		// anchored within.
		int wl = Math.max(w0, w1);
		int hl = Math.max(h0, h1);
		// pos selects the anchored corner: 1 top-left, 2 top-right, 4 bottom-left, otherwise bottom-right
		switch (pos) {
		case 1:
			setBounds(0, 0, w, h);
			break;
		case 2:
			setBounds(wl - w, 0, wl, h);
			break;
		case 4:
			setBounds(0, hl - h, w, hl);
			break;
		default:
			setBounds(wl - w, hl - h, wl, hl);
			break;
		}
		super.draw(canvas);
	}
	
	/**
	 * Reads the parent's private mAlpha field by reflection; if the lookup or the cast fails it
	 * returns 255, which draws at the end size w1×h1.
	 */
	private int getAlphaValue() {
		int n = 0xFF;
		try {
			Field field = android.graphics.drawable.TransitionDrawable.class.getDeclaredField("mAlpha");
			field.setAccessible(true);
			Object value = field.get(this);
			field.setAccessible(false);
			n = (Integer)value;
		} catch (Exception e) {
		}
		return n;
	}
}
