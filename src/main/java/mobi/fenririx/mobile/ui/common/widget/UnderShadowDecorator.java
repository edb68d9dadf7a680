/*
 * Wraps a single child view and paints a soft rectangular shadow beneath it, offset by shadowDx
 * and shadowDy and blurred over shadowRadius. Measurement grows the child's size by the absolute
 * offsets. Layout shifts the child and the shadow apart within that space and precomputes a solid
 * inner rectangle, four edge bands with linear gradients and four corner quarter circles with
 * radial gradients. onDraw paints those pieces, and since a ViewGroup draws itself before its
 * children, the shadow lies under the child.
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
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.common.R;

public class UnderShadowDecorator extends ViewGroup {
    private final int shadowRadius;
    private final int shadowDx;
    private final int shadowDy;
    private final int shadowColor;
    private final int shadowColorEnd;
    private View view;
    private final Rect tempRect1 = new Rect();
    private final Paint shadowPaint = new Paint();
    private final Rect shadowRect = new Rect();
    private final Rect shadowInnerRect = new Rect();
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
    /**
     * When true, onDraw paints nothing, while the child keeps its offset position.
     */
    private boolean turnedOff;

    public UnderShadowDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default, so this flag is needed for the shadow to be painted
        // at all.
        setWillNotDraw(false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderShadowDecorator);
        shadowRadius = a.getDimensionPixelSize(R.styleable.UnderShadowDecorator_shadowRadius, 0);
        shadowDx = a.getDimensionPixelSize(R.styleable.UnderShadowDecorator_shadowDx, 0);
        shadowDy = a.getDimensionPixelSize(R.styleable.UnderShadowDecorator_shadowDy, 0);
        shadowColor = a.getColor(R.styleable.UnderShadowDecorator_shadowColor, 0);
        // The gradients fade from shadowColor to the same RGB at alpha 0, so the edges blend to
        // transparent without darkening toward black.
        shadowColorEnd = shadowColor & 0x00ffffff; // Disable alpha channel
        a.recycle();
    }

    /**
     * No invalidate is called here, so the change shows only on the next redraw.
     */
    public void turnOffShadow(boolean turnOff) {
        this.turnedOff = turnOff;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is measured, laid out and shadowed; inflating with no child throws.
        view = getChildAt(0);
        if (view == null) {
            throw new IllegalStateException();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (view != null) {
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            // Example: a 100x50 child with dx 4 and dy -6 asks for 104x56, which resolveSize then
            // fits to the parent's specs.
            int width = view.getMeasuredWidth() + Math.abs(shadowDx);
            int height = view.getMeasuredHeight() + Math.abs(shadowDy);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fill temp rects
        final Rect rect = tempRect1;
        rect.set(0, 0, r - l, b - t);
        childRect.set(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A negative offset moves the child right or down by its size, and a positive one moves
        // the shadow, so both fit in the grown bounds. In the example the child sits at
        // (0,6)-(100,56) and the shadow at (4,0)-(104,50).
        childRect.offset(shadowDx < 0 ? -shadowDx : 0, shadowDy < 0 ? -shadowDy : 0);

        shadowRect.set(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        shadowRect.offset(shadowDx > 0 ? shadowDx : 0, shadowDy > 0 ? shadowDy : 0);

        shadowInnerRect.set(shadowRect);
        // The inner rectangle is the part filled with solid color; with radius 10 the example
        // gives (14,10)-(94,40), leaving 10 px bands on every side.
        shadowInnerRect.inset(shadowRadius, shadowRadius);

        // Each band spans the inner rectangle's length along one side, which leaves the four
        // corner squares to the arcs.
        topEdge.set(shadowInnerRect.left, shadowRect.top, shadowInnerRect.right, shadowInnerRect.top);
        bottomEdge.set(shadowInnerRect.left, shadowInnerRect.bottom, shadowInnerRect.right, shadowRect.bottom);
        leftEdge.set(shadowRect.left, shadowInnerRect.top, shadowInnerRect.left, shadowInnerRect.bottom);
        rightEdge.set(shadowInnerRect.right, shadowInnerRect.top, shadowRect.right, shadowInnerRect.bottom);

        // Prepare values for drawing
        topGradient = new LinearGradient(0, shadowInnerRect.top, 0, shadowRect.top, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        // Each edge gradient runs from full shadowColor at the inner edge to transparent at the
        // outer edge and is clamped beyond. The shaders are rebuilt on every layout because their
        // coordinates depend on the bounds.
        bottomGradient = new LinearGradient(0, shadowInnerRect.bottom, 0, shadowRect.bottom, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        leftGradient = new LinearGradient(shadowInnerRect.left, 0, shadowRect.left, 0, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        rightGradient = new LinearGradient(shadowInnerRect.right, 0, shadowRect.right, 0, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);

        // The corner boxes are squares of side 2 x radius centred on the inner rectangle's
        // corners; they bound the arcs drawn in onDraw.
        leftTopCornerRect.set(shadowInnerRect.left - shadowRadius, shadowInnerRect.top - shadowRadius, shadowInnerRect.left + shadowRadius, shadowInnerRect.top + shadowRadius);
        rightTopCornerRect.set(shadowInnerRect.right - shadowRadius, shadowInnerRect.top - shadowRadius, shadowInnerRect.right + shadowRadius, shadowInnerRect.top + shadowRadius);
        leftBottomCornerRect.set(shadowInnerRect.left - shadowRadius, shadowInnerRect.bottom - shadowRadius, shadowInnerRect.left + shadowRadius, shadowInnerRect.bottom + shadowRadius);
        rightBottomCornerRect.set(shadowInnerRect.right - shadowRadius, shadowInnerRect.bottom - shadowRadius, shadowInnerRect.right + shadowRadius, shadowInnerRect.bottom + shadowRadius);

        // The radial gradients share those centres and fade to transparent at shadowRadius, so the
        // corners meet the edge bands smoothly.
        leftTopCornerGradient = new RadialGradient(shadowInnerRect.left, shadowInnerRect.top, shadowRadius, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        rightTopCornerGradient = new RadialGradient(shadowInnerRect.right, shadowInnerRect.top, shadowRadius, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        leftBottomCornerGradient = new RadialGradient(shadowInnerRect.left, shadowInnerRect.bottom, shadowRadius, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);
        rightBottomCornerGradient = new RadialGradient(shadowInnerRect.right, shadowInnerRect.bottom, shadowRadius, shadowColor, shadowColorEnd, Shader.TileMode.CLAMP);

        // Layout
        if (view != null) {
            // The child is placed at its measured size within childRect, not stretched to the full
            // bounds.
            view.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inner area of the shadow is filled with the solid color, then the bands and corners
        // are painted around it.
        if (!turnedOff) {
            // When the radius is at least half the shadow's width or height, the inner rectangle
            // is empty, and only the bands and corners are drawn.
            if (!shadowInnerRect.isEmpty()) {
                canvas.save();
                // Clipping to the inner rectangle confines drawColor, which would otherwise fill
                // the whole canvas; save and restore undo the clip.
                canvas.clipRect(shadowInnerRect);
                canvas.drawColor(shadowColor);
                canvas.restore();
            }
            final Paint paint = shadowPaint;
            // One paint is reused and only its shader changes, so each band is drawn with its own
            // gradient.
            paint.setShader(topGradient);
            canvas.drawRect(topEdge, paint);
            paint.setShader(bottomGradient);
            canvas.drawRect(bottomEdge, paint);
            paint.setShader(leftGradient);
            canvas.drawRect(leftEdge, paint);
            paint.setShader(rightGradient);
            canvas.drawRect(rightEdge, paint);

            paint.setShader(leftTopCornerGradient);
            // Angles start at 3 o'clock and run clockwise on screen, so 180-270 is the upper-left
            // quarter, 270-360 the upper-right, 90-180 the lower-left and 0-90 the lower-right.
            // useCenter true draws pie slices that fill each corner between the bands.
            canvas.drawArc(leftTopCornerRect, 180, 90, true, paint);
            paint.setShader(rightTopCornerGradient);
            canvas.drawArc(rightTopCornerRect, 270, 90, true, paint);
            paint.setShader(leftBottomCornerGradient);
            canvas.drawArc(leftBottomCornerRect, 90, 90, true, paint);
            paint.setShader(rightBottomCornerGradient);
            canvas.drawArc(rightBottomCornerRect, 0, 90, true, paint);
        }
    }
}
