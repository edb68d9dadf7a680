package mobi.fenririx.mobile.ui.edit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.ui.common.widget.AutoFitEditText;

/**
 * Caption over the edit preview, styled like CardsUtils.renderCard draws it on the 640 pixel
 * card: the frame's text colour, typeface and shadow or outline, and the largest size up to 42
 * that fits 600 pixels, all scaled to this view's width.
 */
public class CaptionEditText extends EditText {
	/**
	 * Sizes are in card pixels. scale() maps them onto this view's width.
	 */
	private static final float CARD_SIZE = 640f;
	private static final int CARD_TEXT_WIDTH = 600;
	private static final int CARD_MAX_TEXT_SIZE = 42;

	private Frame frame;
	private boolean stroke;
	private float strokeWidth;
	private int strokeColor;

	public CaptionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextStyleFromFrame(Frame frame) {
		this.frame = frame;
		setTextColor(frame.textColor);

		Typeface typeface;
		if (Frame.TYPEFACE_DEFAULT.equals(frame.typeface)) {
			typeface = Typeface.createFromAsset(getContext().getAssets(), Frame.TYPEFACE_DEFAULT);
		} else if (Frame.TYPEFACE_SANS.equals(frame.typeface)) {
			typeface = Typeface.create(Typeface.DEFAULT, frame.textStyle);
		} else if (Frame.TYPEFACE_SERIF.equals(frame.typeface)) {
			typeface = Typeface.create(Typeface.SERIF, frame.textStyle);
		} else if (Frame.TYPEFACE_MONO.equals(frame.typeface)) {
			typeface = Typeface.create(Typeface.MONOSPACE, frame.textStyle);
		} else {
			typeface = null;
		}
		setTypeface(typeface);
		applyScaledStyle();
	}

	/**
	 * A 320 pixel wide view gives 0.5, so text is at most 21 pixels and fits within 300.
	 */
	private float scale() {
		return getWidth() / CARD_SIZE;
	}

	/**
	 * Shadow, outline and size depend on the view's width, so they are set again when it changes.
	 */
	private void applyScaledStyle() {
		// The width is 0 before layout. onSizeChanged applies the style once the width is known.
		if (frame == null || getWidth() == 0) {
			return;
		}
		// The card render doubles the frame's shadow values on its 640 pixel canvas.
		float factor = 2 * scale();
		stroke = frame.shadowType == Frame.Shadow.STROKE;
		if (frame.shadowType == Frame.Shadow.OUTER) {
			setShadowLayer(frame.textShadowRadius * factor, frame.textShadowOffsetX * factor,
					frame.textShadowOffsetY * factor, frame.textShadowColor);
		} else {
			setShadowLayer(0, 0, 0, 0);
		}
		// Set for every shadow type, but drawn only when stroke is true.
		strokeWidth = frame.textShadowRadius * factor;
		strokeColor = frame.textShadowColor;
		fitTextSize();
	}

	private void fitTextSize() {
		if (getWidth() == 0) {
			return;
		}
		float scale = scale();
		// A copy, so measuring cannot change the paint that draws the text.
		Paint paint = new Paint(getPaint());
		float size = AutoFitEditText.resolveTextSize(getText().toString(), paint,
				(int) (CARD_TEXT_WIDTH * scale), (int) (CARD_MAX_TEXT_SIZE * scale));
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A change of height alone keeps the scale, so nothing is redone.
		if (w != oldw) {
			applyScaledStyle();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Before a frame is set, the text keeps the size it was given.
		if (frame != null) {
			fitTextSize();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (stroke && layout != null) {
			// The outline pass draws the same layout with a stroking paint; the normal pass then
			// fills the inner half, leaving an outline as in the card render.
			TextPaint paint = getPaint();
			// This is the same paint super.onDraw uses. It is set back to fill below, and
			// super.onDraw sets the text colour again.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			canvas.save();
			// The origin matches where TextView draws its layout, so the outline lines up with the
			// fill.
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset(layout));
			layout.draw(canvas);
			canvas.restore();
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
		}
		super.onDraw(canvas);
	}

	/**
	 * A 100 pixel box with 60 pixel text is shifted 20 when centred and 40 at the bottom.
	 */
	private int verticalOffset(Layout layout) {
		int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
		int textHeight = layout.getHeight();
		int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		// Text taller than the box starts at the top, whatever the gravity.
		if (textHeight >= box || gravity == Gravity.TOP) {
			return 0;
		}
		return gravity == Gravity.BOTTOM ? box - textHeight : (box - textHeight) / 2;
	}
}
