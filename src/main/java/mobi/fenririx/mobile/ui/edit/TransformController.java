/*
 * Turns touch gestures on an overlay view into edits of a card shown by a
 * PictureRendererFrameProvider. Normally, one-finger drags pan the photo and pinches zoom it. Each
 * gesture is built as a matrix in view pixels, composed with the current matrix and clamped so the
 * view stays inside the photo, then stored in card.matrix and pushed to the provider. In bounding
 * mode the same gestures move and resize the card's bounding circle instead, and two Animations
 * fade it in on touch and out on release. The coordinate matrices are built lazily from the frame
 * and overlay sizes, so setOverlay must come first.
 */
package mobi.fenririx.mobile.ui.edit;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import de.greenrobot.event.EventBus;

import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

public final class TransformController {
    /**
     * The frame matrix's scale, measured as mapRadius(1), is kept between 1/4 (4x zoom) and 1
     * (fit).
     */
    private static final float MAX_SCALE = 4.0f;

    private final CardData card;
    private PictureRendererFrameProvider frameProvider;

    private final Matrix imageToViewTransition = new Matrix();
    /**
     * Null means the coordinate matrices must be rebuilt; onMove and onScale rebuild them on
     * demand.
     */
    private Matrix imageToTextureTransition;
    private Matrix textureToImageTransition;
    /**
     * The frame matrix expressed in image coordinates, updated by every pan or zoom and converted
     * back for the provider.
     */
    private Matrix viewToImageTransition;
    private final Matrix calculationMatrix = new Matrix();
    private final Matrix additionViewTransform = new Matrix();
    private final RectF tempRect1 = new RectF();
    private final RectF tempRect2 = new RectF();
    /**
     * Texture unit square mapped into image coordinates; panning and zooming are clamped to it.
     */
    private final RectF baseImageRect = new RectF();
    private final RectF baseViewRect = new RectF();
    private View gestureOverlay;
    private boolean isInAction;
    private boolean boundingMode;
    /**
     * Last value reported by a bounding animation, reused so moves and resizes keep the current
     * fade level.
     */
    private float boundingAnimation;
    private Animation boundingStartAnimation;
    private Animation boundingStopAnimation;

    private Animation.Callback onBoundingStartAnimationListener = new Animation.Callback() {
        @Override
        public void onAnimatedPropertyChanged(float value) {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, value);
            setBoundingAnimation(value);
        }

        // Also fires when the run is cancelled through stop, so a cancelled fade-in jumps to 1;
        // boundingAnimation keeps the last intermediate value.
        @Override
        public void onAnimationComplete() {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 1f);
            boundingStartAnimation = null;
        }
    };

    private Animation.Callback onBoundingStopAnimationListener = new Animation.Callback() {

        @Override
        public void onAnimatedPropertyChanged(float value) {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, value);
            setBoundingAnimation(value);
        }

        @Override
        public void onAnimationComplete() {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 0f);
            boundingStopAnimation = null;
        }

    };

    /**
     * Posted with true on the first move of a gesture, and with false on release only if a move
     * occurred.
     */
    public class TouchedEvent {
        public boolean isTouched;

        public TouchedEvent(boolean isTouched) {
            this.isTouched = isTouched;
        }
    }

    private ScaleGestureDetector scaleDetector;

    private float lastTouchX;
    private float lastTouchY;
    /**
     * -1 while no pointer is tracked.
     */
    private int activePointerId = -1;

    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return onTouchEvent(event);
        }
    };

    public TransformController(Context context, CardData card, PictureRendererFrameProvider frameProvider) {
        this.frameProvider = frameProvider;
        this.card = card;
        // Returning true makes the detector measure each factor from the previous event, so
        // onScale receives incremental factors.
        this.scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        TransformController.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    /**
     * A zero pan reapplies the current state through the clamping path, so the new provider
     * receives the matrix, or in bounding mode the circle.
     */
    public void setFrameProvider(PictureRendererFrameProvider frameProvider) {
        this.frameProvider = frameProvider;
        onMove(0, 0);
    }

    /**
     * Its size feeds initializeAlgebra and onBoundingMove, so it must be set before
     * setFrameProvider or onRotationChanged run with a loaded frame.
     */
    public void setOverlay(View overlay) {
        gestureOverlay = overlay;
        gestureOverlay.setOnTouchListener(onTouchListener);
    }

    public void onRotationChanged() {
        if (frameProvider.getFrameWidth() > 0 && frameProvider.getFrameHeight() > 0) {
            initializeAlgebra();
        }
    }

    /**
     * Forces the coordinate matrices to be rebuilt on the next move or scale.
     */
    public void resetAlgebra() {
        imageToTextureTransition = null;
    }

    private void onMove(float dxView, float dyView) {
        if (frameProvider.getFrameWidth() > 0 && frameProvider.getFrameHeight() > 0) {
            if (imageToTextureTransition == null) {
                initializeAlgebra();
            }
            if (boundingMode) {
                onBoundingMove(dxView, dyView);
            } else {
                additionViewTransform.reset();
                // Negated because the matrix maps the view onto the photo, so the shown region
                // must move against the finger.
                additionViewTransform.postTranslate(-dxView, -dyView);
                applyTransform(additionViewTransform);
            }
        }

    }

    private void onBoundingMove(float dxView, float dyView) {
        float viewWidth = gestureOverlay.getWidth();
        float viewHeight = gestureOverlay.getHeight();
        // Drag deltas become fractions of the overlay: 100 px right on a 1000 px wide overlay adds
        // 0.1 to boundingX. Y is subtracted, so dragging down lowers boundingY.
        card.boundingX += dxView / viewWidth;
        card.boundingY -= dyView / viewHeight;
        if (card.boundingX < 0) {
            card.boundingX = 0;
        } else if (card.boundingX > 1) {
            card.boundingX = 1;
        }
        if (card.boundingY < 0) {
            card.boundingY = 0;
        } else if (card.boundingY > 1) {
            card.boundingY = 1;
        }
        frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, boundingAnimation);
    }

    private void onBoundungScale(float saledFactor) {
        // Uses the raw detector factor with its own limits: radius 0.5 times 1.2 gives 0.6, and
        // the result is kept within 0.1 to 0.85.
        card.boundingRadius *= saledFactor;
        if (card.boundingRadius < 0.1f) {
            card.boundingRadius = 0.1f;
        } else if (card.boundingRadius > 0.85f) {
            card.boundingRadius = 0.85f;
        }
        frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, boundingAnimation);
    }

    private void onScale(float scaleX, float pivotX, float pivotY) {
        if (frameProvider.getFrameWidth() > 0 && frameProvider.getFrameHeight() > 0) {
            if (imageToTextureTransition == null) {
                initializeAlgebra();
            }

            // Inverted because the matrix maps view to photo: spreading the fingers (factor above
            // 1) shrinks the shown region, which zooms in.
            float scaleFactor = 1f / scaleX;

            float oldScale = frameProvider.getMatrix().mapRadius(1);
            float newScale = oldScale * scaleFactor;

            if (newScale > 1f) {
                // Return image to normal size (fit)
                scaleFactor = 1f / oldScale;
            }
            // Example: oldScale 0.3 and factor 1.5 give newScale 0.2, below 1/4, so scaleFactor
            // becomes 0.25 / 0.3 and the result lands exactly at 0.25.
            if (newScale < 1 / MAX_SCALE) {
                scaleFactor = (1 / MAX_SCALE) / oldScale;
            }

            if (boundingMode) {
                onBoundungScale(scaleX);
            } else {
                additionViewTransform.reset();
                additionViewTransform.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
                applyTransform(additionViewTransform);
            }
        }

    }

    private void applyTransform(Matrix matrixToApply) {
        // Refreshed here because viewToImageTransition changes after every applied step.
        viewToImageTransition.invert(imageToViewTransition);

        calculationMatrix.set(matrixToApply);
        // Since imageToView is the inverse of viewToImage, the net result maps a point first
        // through matrixToApply in view pixels, then through the current viewToImage.
        calculationMatrix.postConcat(viewToImageTransition);
        calculationMatrix.preConcat(imageToViewTransition);
        calculationMatrix.preConcat(viewToImageTransition);
        // Clamped before being stored, so an out-of-range step is corrected rather than rejected.
        adjustTransformMatrix(calculationMatrix);

        viewToImageTransition.set(calculationMatrix);

        // Conjugating back with the texture matrices gives the frame matrix in the provider's
        // space, which is also saved on the card.
        calculationMatrix.postConcat(imageToTextureTransition);
        calculationMatrix.preConcat(textureToImageTransition);

        if (card.matrix == null) {
            card.matrix = new float[9];
        }
        calculationMatrix.getValues(card.matrix);

        frameProvider.setMatrix(calculationMatrix);
    }

    private void initializeAlgebra() {
        final float width = frameProvider.getFrameWidth();
        final float height = frameProvider.getFrameHeight();
        final float viewWidth = gestureOverlay.getWidth();
        final float viewHeight = gestureOverlay.getHeight();

        // Rotates around the view centre according to the frame's orientation.
        imageToTextureTransition = CardsUtils.orientationToMatrix(frameProvider.getOrientation(), viewWidth / 2, viewHeight / 2);

        // The longer photo side is normalized by the aspect ratio: a 2000x1000 photo in a
        // 1080x1920 view divides x by 1080 * 2 = 2160 and y by 1920. Square frames take the else
        // branch.
        if (width > height) {
            final float normalizationScale = viewWidth * (width / height);
            imageToTextureTransition.postScale(1 / normalizationScale, 1 / viewHeight);
        } else {
            final float normalizationScale = viewHeight * (height / width);
            imageToTextureTransition.postScale(1 / viewWidth, 1 / normalizationScale);
        }

        textureToImageTransition = new Matrix();
        imageToTextureTransition.invert(textureToImageTransition);

        baseImageRect.set(0, 0, 1, 1);
        textureToImageTransition.mapRect(baseImageRect);
        baseViewRect.set(0, 0, viewWidth, viewHeight);

        viewToImageTransition = new Matrix();
        // Seeded from the provider's current matrix so gestures continue from what is already
        // shown.
        viewToImageTransition.set(frameProvider.getMatrix());
        viewToImageTransition.postConcat(textureToImageTransition);
        viewToImageTransition.preConcat(imageToTextureTransition);
    }

    private void adjustTransformMatrix(Matrix matrix) {
        RectF imageRect = baseImageRect;
        RectF viewRect = tempRect1;
        // Maps the whole view through the candidate matrix and shifts it back inside
        // baseImageRect. If it is wider or taller than the image, the right and bottom checks run
        // last and win.
        matrix.mapRect(viewRect, baseViewRect);
        RectF adjustMatrixRect = tempRect2;
        adjustMatrixRect.set(imageRect);
        adjustMatrixRect.inset(0, 0);

        if (viewRect.left < adjustMatrixRect.left) {
            matrix.postTranslate(adjustMatrixRect.left - viewRect.left, 0);
        }

        if (viewRect.top < adjustMatrixRect.top) {
            matrix.postTranslate(0, adjustMatrixRect.top - viewRect.top);
        }

        if (viewRect.right > adjustMatrixRect.right) {
            matrix.postTranslate(adjustMatrixRect.right - viewRect.right, 0);
        }

        if (viewRect.bottom > adjustMatrixRect.bottom) {
            matrix.postTranslate(0, adjustMatrixRect.bottom - viewRect.bottom);
        }
    }

    private boolean onTouchEvent(MotionEvent ev) {
        // Fed first so that isInProgress below reflects this event.
        scaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (boundingMode) {
                    startAnimation();
                }
                final float x = ev.getX();
                final float y = ev.getY();

                lastTouchX = x;
                lastTouchY = y;

                // Save the ID of this pointer
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!isInAction) {
                    EventBus.getDefault().post(new TouchedEvent(true));
                }
                isInAction = true;
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // While pinching, panning is skipped but the last position still updates, so the
                // pan does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    onMove(dx, dy);
                }

                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                if (isInAction) {
                    EventBus.getDefault().post(new TouchedEvent(false));
                }
                isInAction = false;
                if (boundingMode) {
                    stopAnimation();
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                // Resetting the last position to the new tracked pointer keeps the next move delta
                // from jumping by the distance between fingers.
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Reported on every event, which also requests a redraw.
        frameProvider.setTouchInAction(isInAction);
        return true;

    }

    /**
     * Order matters. stopAnimation cancels any fade-in and queues a fade-out. Stopping that
     * fade-out then fires its completion, which sets the animation value to 0. The new fade-in's
     * first frame is queued rather than run, so it then advances from 0 toward 1.
     */
    private void startAnimation() {
        stopAnimation();
        if (boundingMode) {
            boundingStartAnimation = new Animation(onBoundingStartAnimationListener);
            boundingStartAnimation.start(0f, 1f, 5.0f);
            if (boundingStopAnimation != null) {
                boundingStopAnimation.stop();
                boundingStopAnimation = null;
            }
        }
    }

    private void stopAnimation() {
        if (boundingStartAnimation != null) {
            boundingStartAnimation.stop();
            boundingStartAnimation = null;
        }
        boundingStopAnimation = new Animation(onBoundingStopAnimationListener);
        // Always fades from 1 regardless of the current level; 5.0 is half a second in Animation's
        // time units.
        boundingStopAnimation.start(1f, 0f, 5.0f);
    }

    public void setBoundingMode(boolean state) {
        boundingMode = state;
        // Resets the provider's animation value to 0 on every mode change; the boundingAnimation
        // field is left unchanged.
        frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 0f);
    }

    public void setBoundingAnimation(float value) {
        boundingAnimation = value;
    }
}
