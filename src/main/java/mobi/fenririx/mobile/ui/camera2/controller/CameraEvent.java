/*
 * Value posted on the EventBus by the camera controller: an int type from the constants below plus
 * an optional payload, which CameraController sets to a CardData for CAPTURE_FRAME_SAVED and to
 * CameraParameters for CAMERA_READY.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import java.util.List;

/**
 * Event for EventBus<br>
 * Syntax: CameraEvent(CameraEvent.TYPE, extraData) where extraData is optional
 */
public class CameraEvent {
  public final static int FACE_APPEARED           = 0;
  public final static int FACE_DISAPPEARED        = 1;
  public final static int FACE_DETECTION_DISABLED = 2;
  public final static int GYRO_SHAKE              = 5;
  public final static int CAPTURE_STARTED         = 6;
  public final static int CAPTURE_FRAME_TAKEN     = 7;
  public final static int CAPTURE_FRAME_SAVED     = 8;
  public final static int COUNTDOWN_END           = 9;
  public final static int COUNTDOWN_TICK          = 10;
  public final static int CAMERA_ERROR            = 11;
  public final static int CAMERA_READY            = 12;
  public final static int ON_SHUTTER              = 13;

  private int eventType;
  /**
   * Null when built with the one-argument constructor.
   */
  private Object extraData;

  public CameraEvent(int type) {
    this.eventType = type;
  }
  public CameraEvent(int type, Object extraData) {
    this.eventType = type;
    this.extraData = extraData;
  }

  public int getEventType() {
    return eventType;
  }

  public Object getExtraData() {
    return extraData;
  }

  public void setExtraData(Object extraData) {
    this.extraData = extraData;
  }

  /**
   * Capabilities of the camera just opened, sent with CAMERA_READY; flashModes is null when the
   * camera lists no flash modes.
   */
  public static class CameraParameters {
        public List<String> flashModes;
        public String flashMode;
        public boolean faceDetectionAvailable;
        public boolean isFrontCamera;
  }

}
