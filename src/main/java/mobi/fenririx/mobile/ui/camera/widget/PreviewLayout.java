/*
 * Hosts at most one CameraGLSurfaceView, created by enableSurface and dropped by removeSurface.
 * The renderer state is saved on removal and restored into the next surface. Surface holder
 * callbacks are tracked for readiness and forwarded to one external listener. The child is
 * measured as a square as wide as the layout and placed a third of the way down the spare height.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import mobi.fenririx.common.ui.LayoutUtils;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.camera.renderer.CameraGLSurfaceView;

public class PreviewLayout extends ViewGroup {

    public CameraGLSurfaceView surfaceView;
    /**
     * True only after surfaceChanged and until surfaceDestroyed or removeSurface; surfaceCreated
     * alone does not set it.
     */
    private boolean surfaceReady;

    /** Renderer state kept while the surface view is removed */
    private Bundle savedState;
    
    private SurfaceHolder.Callback surfaceListerCallback;
    
    
    /**
     * Forwards each event to the single listener from setSurfaceListenerCallback, if one is set;
     * setting another replaces it.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceListerCallback != null) {
                surfaceListerCallback.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceReady = true;
            if (surfaceListerCallback != null) {
                surfaceListerCallback.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (surfaceListerCallback != null) {
                surfaceListerCallback.surfaceDestroyed(holder);
            }
        }
    };

    public PreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    /**
     * Does nothing if a surface already exists. Saved state is applied before the view is attached
     * and then cleared, so it is restored only once.
     */
    public void enableSurface() {
        if (surfaceView == null) {
            surfaceView = new CameraGLSurfaceView(getContext());
            if (savedState != null) {
                surfaceView.onRestoreState(savedState);
                savedState = null;
            }
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            addView(surfaceView);
        }
    }
    
    public void removeSurface() {
        if (surfaceView != null) {
            removeView(surfaceView);
            // Captured from the detached view so the next enableSurface can restore it. The
            // callback is then removed so surface events stop reaching the listener, and
            // surfaceReady is reset whether or not surfaceDestroyed arrived.
            savedState = surfaceView.onSaveState();
            
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceView = null;
            surfaceReady = false;
        }
    }
    
    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void setSurfaceListenerCallback(SurfaceHolder.Callback callback) {
        this.surfaceListerCallback = callback;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        
        if (surfaceView != null) {
            // The child is sized w by w while the layout keeps height h.
            LayoutUtils.measureChildExactly(surfaceView, w, w);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        if (surfaceView != null) {
          int top;
          // Example: height 1200 with a 720-pixel child gives a top of (1200 - 720) / 3 = 160,
          // with the child at x 0; a child taller than the layout gets a negative top.
          top = (getHeight() - surfaceView.getMeasuredHeight()) / 3;
          LayoutUtils.layoutChild(surfaceView, 0, top);
        }
    }
    
    public void switchToCard(CardData card) {
        // Requires enableSurface first; with no surface this throws NullPointerException.
        surfaceView.switchToCard(getContext(), card);
    }

}
