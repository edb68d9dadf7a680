/*
 * Starts a CameraController thread and turns each interface call into a message for its
 * RenderHandler, so calls return at once while the camera work runs in order on the controller
 * thread. Arguments such as the flash mode or the preferences objects travel in the message's obj
 * field.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;

public class CameraFrontController implements CamControllerInterface {

    private final CameraController cameraController;
    private final CameraController.RenderHandler rh;

    public CameraFrontController(Context context, PreviewLayout previewLayout) {
        cameraController = new CameraController(context, previewLayout);
        cameraController.start();
        // Blocks until the controller's looper is running, so rh is set before any call can send a
        // message.
        cameraController.waitUntilReady();
        rh = cameraController.getHandler();
    }

    @Override
    public void toggleCamera() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_TOGGLE_CAMERA));
    }

    @Override
    public void startFaceDetecion() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_START_FACE_DETECTION));
    }

    @Override
    public void stopFaceDetection() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_STOP_FACE_DETECTION));
    }

    @Override
    public void openCamera() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_OPEN_CAMERA));
    }

    @Override
    public void releaseCamera() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_RELEASE_CAMERA));
    }

    @Override
    public void takeShot() {
        // Clears every queued message first, so pending toggles, preview or settings requests are
        // dropped and the shot runs next.
        rh.removeCallbacksAndMessages(null);
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_TAKE_SHOT));
    }

    @Override
    public void startPreview() {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_START_PREVIEW));
    }

    @Override
    public void setFlashMode(String flashMode) {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_SET_FLASH_STATE, flashMode));
    }

    @Override
    public void saveSettings(SharedPreferences.Editor editor) {
        // The editor is used on the controller thread, which applies it there.
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_SAVE_SETTINGS, editor));
    }

    @Override
    public void loadSettings(SharedPreferences prefs) {
        rh.sendMessage(rh.obtainMessage(CameraController.RenderHandler.MSG_LOAD_SETTINGS, prefs));
    }

}
