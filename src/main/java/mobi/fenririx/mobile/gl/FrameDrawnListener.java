/*
 * Single no-argument callback signalling that a frame was drawn.
 */
package mobi.fenririx.mobile.gl;

public interface FrameDrawnListener {
    public void onFrameDrawn();
}
