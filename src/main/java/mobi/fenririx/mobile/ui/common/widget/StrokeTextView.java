/*
 * Draws outlined text by rendering it twice on each draw: first with a stroke paint in the shadow
 * color, then with the normal paint on top, so the outline shows only around the glyph edges.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

public class StrokeTextView extends TextView {
	private int backupColor;
	private final Paint strokePaint = new Paint();
	private final Paint backupPaint = new Paint();

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);

			float radius = a.getDimension(R.styleable.StrokeTextView_shadowRadius, 0f);
			int shadowColor = a.getColor(R.styleable.StrokeTextView_shadowColor, 0);

			// The stroke paint copies the text paint as it stands at this point, so it keeps the
			// size and typeface from that moment; without attrs it keeps Paint defaults.
			strokePaint.set(getPaint());
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(radius);
			strokePaint.setColor(shadowColor);
			
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		backupPaint.set(getPaint());
		backupColor = getCurrentTextColor();
		getPaint().set(strokePaint);
		// TextView applies its current text color to the paint while drawing, so the stroke color
		// must also go through setTextColor, and the original color is restored before the second
		// pass.
		setTextColor(strokePaint.getColor());
		super.onDraw(canvas);
		getPaint().set(backupPaint);
		setTextColor(backupColor);
		super.onDraw(canvas);
	}
}
