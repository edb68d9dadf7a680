/*
 * Supplies camera frames to GL rendering through a SurfaceTexture bound to a GL texture name
 * rather than a pixel buffer, so getFrame returns null. Every frame the texture receives triggers
 * a redraw request on the GLSurfaceView. The matrix, orientation and bounding values are read
 * under the object's lock, and the matrix and bounding setters also request a redraw. Frame size
 * stays -1 until setPictureSize is called.
 */
package mobi.fenririx.mobile.ui.edit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;

import de.greenrobot.event.EventBus;

import java.nio.IntBuffer;

import mobi.fenririx.mobile.gl.FrameProvider;

public class CameraFrameProvider implements FrameProvider {

    /**
     * Empty event posted once surfaceTexture has been assigned and given its listener; subscribers
     * read the public field.
     */
    public static class SurfaceTextureCreated {
    }

    /**
     * Layout is x, y, radius, animation value, as written by setBounding.
     */
    private float[] boundingParam = new float[4];
    private Matrix matrix = new Matrix();
    private int width = -1;
    private int height = -1;
    private int orientation;
    private GLSurfaceView glView;
    public SurfaceTexture surfaceTexture;

    public CameraFrameProvider(Context context, GLSurfaceView glView) {
        setGLView(glView);
    }

    public void setGLView(GLSurfaceView glView) {
        this.glView = glView;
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
    public synchronized IntBuffer getFrame() {
        return null;
    }

    @Override
    public boolean frameCanChange() {
        return false;
    }

    @Override
    public synchronized int getOrientation() {
        return orientation;
    }

    public synchronized void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public synchronized Matrix getMatrix() {
        // Returns the live instance, so later setMatrix calls change what callers already hold.
        return matrix;
    }

    public synchronized void setMatrix(Matrix matrix) {
        // Copies values into the existing matrix so references already handed out stay current.
        this.matrix.set(matrix);
        glView.requestRender();
    }

    @Override
    public synchronized float[] getBoundingParameters() {
        return boundingParam;
    }

    @Override
    public synchronized boolean isTouchInAction() {
        return false;
    }

    public synchronized void setTouchInAction(boolean isInAction) {

    }

    @Override
    public void setBoundingParameters(float[] boundingParams) {
        // Replaces the array itself, so later setBounding calls write into the caller's array.
        this.boundingParam = boundingParams;
    }

    public synchronized void setBounding(float boundingRadius, float boundingX, float boundingY, float boundingAnimation) {
        boundingParam[0] = boundingX;
        boundingParam[1] = boundingY;
        boundingParam[2] = boundingRadius;
        boundingParam[3] = boundingAnimation;
        glView.requestRender();
    }

    public void setPictureSize(int frameWidth, int frameHeight) {
        width = frameWidth;
        height = frameHeight;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void createSurfaceTexture(int id) {
        surfaceTexture = new SurfaceTexture(id);

        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                // One redraw request for each frame delivered to the texture.
                glView.requestRender();
            }
        });

        // Posted after the listener is set, so frames that arrive once subscribers react already
        // cause redraws.
        EventBus.getDefault().post(new SurfaceTextureCreated());
    }

}
