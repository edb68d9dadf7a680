/*
 * An OpenGL ES 2 surface that drives a PreviewRenderer. The renderer's frame source can switch
 * between live camera frames from the CameraFrameProvider built here and a rendered card from a
 * PictureRendererFrameProvider. Frames are drawn only on request. Save and restore hand off to the
 * renderer's own bundle, so the surface's owner can rebuild it without losing renderer state.
 */
package mobi.fenririx.mobile.ui.camera.renderer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;

import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.gl.PreviewRenderer;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.edit.CameraFrameProvider;
import mobi.fenririx.mobile.ui.edit.PictureRendererFrameProvider;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class CameraGLSurfaceView extends GLSurfaceView {
    
    public PreviewRenderer renderer;
    
    public CameraFrameProvider cameraFrameProvider;
    
    public CameraGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        // 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the holder format below
        // is set to RGBA_8888 to match the alpha channel.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.getHolder().setFormat(PixelFormat.RGBA_8888);
        Decorations decs = new Decorations(AppImpl.from(context).db());
        cameraFrameProvider = new CameraFrameProvider(context, this);
        renderer = new PreviewRenderer(context, cameraFrameProvider, decs, true);
        setRenderer(renderer);
        // Nothing is redrawn until requestRender is called or the surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setId(R.id.cam_surface);
    }

    public Bundle onSaveState() {
        Bundle savedState = new Bundle();
        
        savedState.putAll(renderer.onSaveInstanceState());

        return savedState;
    }

    public void onRestoreState(Bundle savedState) {
        renderer.onRestoreInstanceState(savedState);
    }

    
    public void switchToCard(Context context, CardData card) {
        // Only switches when the camera is the current source; later calls while a card is shown
        // do nothing, so a different card must go through updateCard.
        if (renderer.isCameraTex()) {
            renderer.frameProvider = new PictureRendererFrameProvider(context, card, this);
            renderer.switchTexture();
        }
    }

    public void switchToCamera(Context context) {
        if (!renderer.isCameraTex()) {
            renderer.frameProvider = cameraFrameProvider;
            renderer.switchTexture();
            requestRender();
        }
    }
    
    public SurfaceTexture getTexture() {
        // The camera provider is kept even while a card is shown, so this texture stays available
        // for the camera.
        return cameraFrameProvider.surfaceTexture;
    }
    
    public void releaseTexture() {
    }

    public void updateCard(Context context, CardData card) {
        // Does nothing while the camera is the source, so a card is only reloaded on top of a card
        // already shown.
        if (renderer.frameProvider instanceof PictureRendererFrameProvider) {
            renderer.copyParams(card);
            ((PictureRendererFrameProvider)renderer.frameProvider).load(context, card);
        }
    }

}
