/*
 * Declares the camera operations shared by the threaded controller and its message-sending front,
 * covering opening, preview, capture, face detection, flash and persisting the chosen camera.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import android.content.SharedPreferences;

public interface CamControllerInterface {

    public abstract void toggleCamera();

    public abstract void startFaceDetecion();

    public abstract void stopFaceDetection();

    public abstract void openCamera();

    public abstract void releaseCamera();

    public abstract void takeShot();

    public abstract void startPreview();

    public abstract void setFlashMode(String flashMode);

    public abstract void saveSettings(SharedPreferences.Editor editor);

    public abstract void loadSettings(SharedPreferences prefs);
}
