/*
 * Supplies frame pixels with their width and height, an orientation code, a transform matrix,
 * settable bounding parameters, and change and touch flags.
 */
package mobi.fenririx.mobile.gl;

import android.graphics.Matrix;

import java.nio.IntBuffer;

public interface FrameProvider {
    public float[] getBoundingParameters();
    public void setBoundingParameters(float[] boundingParams);
    public IntBuffer getFrame();
    public int getFrameWidth();
    public int getFrameHeight();
    /**
     * like ExifInterface.TAG_ORIENTATION
     */
    public int getOrientation();
    public boolean frameCanChange();
    public boolean isTouchInAction();
    public Matrix getMatrix();
}
