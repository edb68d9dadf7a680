/*
 * Reserves shadowRadius pixels on each side of its single child, centers the child and paints a
 * band around it that fades from shadowColor at the child's edge to fully transparent. onLayout
 * computes all the geometry and shaders once per layout pass: four edge rectangles with linear
 * gradients and four quarter circles at the corners with radial gradients. onDraw only replays
 * these shapes with one shared Paint, so it depends on a layout having run first.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.common.R;

/**
 * Single child view decorator to draw shadow around it
 */
public class OuterShadowDecorator extends ViewGroup {
	private View view;

	private final int shadowColor;
	private final int shadowColorEnd;
	private final int shadowRadius;

	private final Rect tempRect1 = new Rect();

	/**
	 * One Paint serves every shape; its shader is swapped before each draw.
	 */
	private final Paint shadowPaint = new Paint();
	private final Rect shadowRect = new Rect();
	private final Rect childRect = new Rect();

	private final Rect topEdge = new Rect();
	private final Rect bottomEdge = new Rect();
	private final Rect leftEdge = new Rect();
	private final Rect rightEdge = new Rect();

	private final RectF leftTopCornerRect = new RectF();
	private final RectF rightTopCornerRect = new RectF();
	private final RectF leftBottomCornerRect = new RectF();
	private final RectF rightBottomCornerRect = new RectF();

	private LinearGradient topGradient;
	private LinearGradient bottomGradient;
	private LinearGradient leftGradient;
	private LinearGradient rightGradient;

	private RadialGradient leftTopCornerGradient;
	private RadialGradient rightTopCornerGradient;
	private RadialGradient leftBottomCornerGradient;
	private RadialGradient rightBottomCornerGradient;

	public OuterShadowDecorator(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ViewGroups skip onDraw by default; without this the shadow would never be painted.
		setWillNotDraw(false);

		shadowPaint.setAntiAlias(true);
		shadowPaint.setDither(true);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.OuterShadowDecorator);
		shadowRadius = array.getDimensionPixelSize(
				R.styleable.OuterShadowDecorator_shadowRadius, 0);
		shadowColor = array.getColor(
				R.styleable.OuterShadowDecorator_shadowColor, 0);
		// Same RGB with the alpha cleared, e.g. 0xFF336699 fades to 0x00336699, so the gradient
		// only loses opacity along the way.
		shadowColorEnd = shadowColor & 0x00ffffff;
		array.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		view = getChildAt(0);
		// The decorator needs its child declared in XML; with none, inflation fails here.
		if (view == null) {
			throw new IllegalStateException();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (view != null) {
			// The shadow adds shadowRadius on every side, e.g. a 100 px child with radius 8 asks
			// for 116, and a child that fills a given size leaves that room for it.
			LayoutParams lp = view.getLayoutParams();
			view.measure(getChildMeasureSpec(widthMeasureSpec, shadowRadius * 2, lp.width),
					getChildMeasureSpec(heightMeasureSpec, shadowRadius * 2, lp.height));
			int width = view.getMeasuredWidth() + shadowRadius * 2;
			int height = view.getMeasuredHeight() + shadowRadius * 2;
			setMeasuredDimension(resolveSize(width, widthMeasureSpec),
					resolveSize(height, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect contentRect = tempRect1;

		// Bounds in this view's own coordinates.
		contentRect.set(0, 0, r - l, b - t);

		// Centers the child; any space beyond the child size plus 2 * shadowRadius is split evenly
		// around it.
		Gravity.apply(Gravity.CENTER, view.getMeasuredWidth(),
				view.getMeasuredHeight(), contentRect, childRect);

		shadowRect.set(childRect);
		// A negative inset grows the rect: a child at (8, 8, 108, 58) with radius 8 gives (0, 0,
		// 116, 66).
		shadowRect.inset(-shadowRadius, -shadowRadius);

		// Edge bands span only the child's length; the corner squares are left to the arcs.
		topEdge.set(childRect.left, shadowRect.top, childRect.right,
				childRect.top);
		bottomEdge.set(childRect.left, childRect.bottom, childRect.right,
				shadowRect.bottom);
		leftEdge.set(shadowRect.left, childRect.top, childRect.left,
				childRect.bottom);
		rightEdge.set(childRect.right, childRect.top, shadowRect.right,
				childRect.bottom);

		// Each gradient runs from the child edge outward, so the colour is full at the child and
		// transparent at the band's outer edge; CLAMP keeps the ends fixed.
		topGradient = new LinearGradient(0, childRect.top, 0, shadowRect.top,
				shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
		bottomGradient = new LinearGradient(0, childRect.bottom, 0,
				shadowRect.bottom, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
		leftGradient = new LinearGradient(childRect.left, 0, shadowRect.left,
				0, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
		rightGradient = new LinearGradient(childRect.right, 0,
				shadowRect.right, 0, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);

		// Each corner rect is a 2 * shadowRadius square centered on a child corner, the bounds
		// drawArc needs for a wedge of radius shadowRadius.
		leftTopCornerRect.set(childRect.left - shadowRadius, childRect.top
				- shadowRadius, childRect.left + shadowRadius, childRect.top
				+ shadowRadius);
		rightTopCornerRect.set(childRect.right - shadowRadius, childRect.top
				- shadowRadius, childRect.right + shadowRadius, childRect.top
				+ shadowRadius);
		leftBottomCornerRect.set(childRect.left - shadowRadius,
				childRect.bottom - shadowRadius, childRect.left + shadowRadius,
				childRect.bottom + shadowRadius);
		rightBottomCornerRect.set(childRect.right - shadowRadius,
				childRect.bottom - shadowRadius,
				childRect.right + shadowRadius, childRect.bottom
						+ shadowRadius);

		// Radial gradients centered on the child corners match the linear edges at the same
		// distance, so the seams don't show. Without a radius there are no corners to draw.
		if (shadowRadius > 0) {
			leftTopCornerGradient = new RadialGradient(childRect.left,
					childRect.top, shadowRadius, shadowColor, shadowColorEnd,
					Shader.TileMode.CLAMP);
			rightTopCornerGradient = new RadialGradient(childRect.right,
					childRect.top, shadowRadius, shadowColor, shadowColorEnd,
					Shader.TileMode.CLAMP);
			leftBottomCornerGradient = new RadialGradient(childRect.left,
					childRect.bottom, shadowRadius, shadowColor, shadowColorEnd,
					Shader.TileMode.CLAMP);
			rightBottomCornerGradient = new RadialGradient(childRect.right,
					childRect.bottom, shadowRadius, shadowColor, shadowColorEnd,
					Shader.TileMode.CLAMP);
		}

		if (view != null) {
			view.layout(childRect.left, childRect.top, childRect.right,
					childRect.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Edges first, then corners; the shadow lies outside childRect, and the child is drawn
		// after onDraw, as ViewGroups draw their own content before their children.
		shadowPaint.setShader(topGradient);
		canvas.drawRect(topEdge, shadowPaint);

		shadowPaint.setShader(bottomGradient);
		canvas.drawRect(bottomEdge, shadowPaint);

		shadowPaint.setShader(leftGradient);
		canvas.drawRect(leftEdge, shadowPaint);

		shadowPaint.setShader(rightGradient);
		canvas.drawRect(rightEdge, shadowPaint);

		shadowPaint.setShader(leftTopCornerGradient);
		// Angles run clockwise from the positive x axis, so 180 to 270 is the upper-left quarter;
		// with useCenter true each arc is a filled wedge meeting the two edge bands.
		canvas.drawArc(leftTopCornerRect, 180, 90, true, shadowPaint);

		shadowPaint.setShader(rightTopCornerGradient);
		canvas.drawArc(rightTopCornerRect, 270, 90, true, shadowPaint);

		shadowPaint.setShader(leftBottomCornerGradient);
		canvas.drawArc(leftBottomCornerRect, 90, 90, true, shadowPaint);

		shadowPaint.setShader(rightBottomCornerGradient);
		canvas.drawArc(rightBottomCornerRect, 0, 90, true, shadowPaint);
	}
}
