/*
 * Supplies a card's still photo as frames for GL rendering. load copies the card's orientation,
 * saved 3x3 matrix and bounding circle, then runs a PhotoLoader. The loader's callback stores the
 * size, wraps the pixels and requests a redraw, so width and height stay -1 and getFrame returns
 * null until the photo arrives. Setters take the object's lock and request a redraw. A matrix from
 * the card or from setMatrix sets matrixApplied, which stops the loaded photo from replacing it
 * with a centered one.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.gl.FrameProvider;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

public class PictureRendererFrameProvider implements FrameProvider {

    private float[] boundingParam = new float[4];
    private Matrix matrix = new Matrix();
    /**
     * -1 until the photo loads; TransformController only transforms once both values are above 0.
     */
    private int width = -1;
    private int height = -1;
    private int orientation;
    private PhotoLoader photoLoader;
    private GLSurfaceView glView;
    private IntBuffer data;
    private boolean touchInAction;
    private boolean matrixApplied;

    public PictureRendererFrameProvider(Context context, CardData card, GLSurfaceView glView) {
        setGLView(glView);
        load(context, card);
    }

    public void setGLView(GLSurfaceView glView) {
        this.glView = glView;
    }

    /**
     * Resets state for a new card; bounding slot 3, the animation value, is left as it was.
     */
    public void load(Context context, final CardData card) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        orientation = card.getOrientation();
        matrixApplied = false;
        // Only a full 3x3 matrix of nine values is used; anything else falls back to centering
        // after loading.
        if (card.matrix != null && card.matrix.length == 9) {
            matrix.setValues(card.matrix);
            matrixApplied = true;
        }
        boundingParam[0] = card.boundingX;
        boundingParam[1] = card.boundingY;
        boundingParam[2] = card.boundingRadius;

        // getMemoryClass gives megabytes, which PhotoLoader turns into its byte budget.
        photoLoader = new PhotoLoader(context, card, activityManager.getMemoryClass());
        photoLoader.execute(photoLoaderCallback);
    }

    @Override
    public synchronized int getFrameWidth() {
        return width;
    }

    @Override
    public synchronized int getFrameHeight() {
        return height;
    }

    @Override
    public synchronized int getOrientation() {
        return orientation;
    }

    public synchronized void setOrientation(int orientation) {
        this.orientation = orientation;
        glView.requestRender();
    }

    @Override
    public synchronized Matrix getMatrix() {
        return matrix;
    }

    public synchronized void setMatrix(Matrix matrix) {
        // Copies into the held instance rather than keeping the caller's matrix.
        this.matrix.set(matrix);
        matrixApplied = true;
        glView.requestRender();
    }

    @Override
    public synchronized float[] getBoundingParameters() {
        return boundingParam;
    }
    
    @Override
    public void setBoundingParameters(float[] boundingParams) {
        // Replaces the array, so setBounding then writes into the caller's array.
        this.boundingParam = boundingParams;
    }

    @Override
    public synchronized boolean isTouchInAction() {
        return touchInAction;
    }

    public synchronized void setTouchInAction(boolean isInAction) {
        this.touchInAction = isInAction;
        glView.requestRender();
    }

    @Override
    public synchronized IntBuffer getFrame() {
        return data;
    }

    @Override
    public boolean frameCanChange() {
        return false;
    }

    public synchronized void setBounding(float boundingRadius, float boundingX, float boundingY, float boundingAnimation) {
        boundingParam[0] = boundingX;
        boundingParam[1] = boundingY;
        boundingParam[2] = boundingRadius;
        boundingParam[3] = boundingAnimation;
        glView.requestRender();
    }

    private CallbackAsyncTask.Callback<PhotoLoader.Result> photoLoaderCallback = new CallbackAsyncTask.Callback<PhotoLoader.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<PhotoLoader.Result> task, PhotoLoader.Result result, Throwable exception) {
            if (exception == null) {
                width = result.width;
                height = result.height;
                // A fresh centered matrix is used only when neither the card nor the user set one.
                if (!matrixApplied) {
                    // This is a new instance, so a Matrix obtained earlier from getMatrix no
                    // longer follows this provider.
                    matrix = new Matrix();
                    CardsUtils.setCenterTextureMatrix(matrix, width, height);
                }
                data = IntBuffer.wrap(result.data);
                glView.requestRender();
            } else {
                // On failure, size and pixels keep their previous values.
                Log.e(exception);
            }

            photoLoader = null;
        }
    };

}
