/*
 * Subclass of SquareLayouter that adds no behavior; its one constructor passes the context and XML
 * attributes straight to the parent.
 */
package mobi.fenririx.mobile.ui.edit.widget;

import android.content.Context;
import android.util.AttributeSet;

import mobi.fenririx.mobile.vending.SquareLayouter;

public final class PreviewHolder extends SquareLayouter {

	public PreviewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
