package mobi.fenririx.mobile.ui.camera2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test device camera: Robolectric's ShadowCamera, plus what a real camera does that it leaves out.
 * A shot hands over a real JPEG of the picture size the app set (ShadowCamera hands an empty
 * array), the camera reports face detection and flash modes, and a test can play the faces the
 * device would see.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	public static Camera last;
	public static Camera.FaceDetectionListener faceListener;
	public static volatile boolean detecting;

	@RealObject
	private Camera camera;

	public static void reset(int... facings) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			info.orientation = facings[id] == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		last = null;
		faceListener = null;
		detecting = false;
	}

	@Implementation
	protected static Camera open(int id) {
		last = ShadowCamera.open(id);
		Camera.Parameters p = last.getParameters();
		p.set("max-num-detected-faces-hw", 3);
		Shadow.<ShadowCamera.ShadowParameters>extract(p).setSupportedFlashModes("off", "auto", "on", "torch");
		last.setParameters(p);
		return last;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		Camera.Size size = camera.getParameters().getPictureSize();
		jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
	}

	@Implementation
	protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
		faceListener = listener;
	}

	@Implementation
	protected void startFaceDetection() {
		if (!isPreviewing()) {
			throw new RuntimeException("start face detection failed"); // as a device does without a preview
		}
		detecting = true;
	}

	@Implementation
	protected void stopFaceDetection() {
		detecting = false;
	}

	/** Plays the device's face detection callback: one face in the middle of the frame, or none. */
	public static void seeFace(boolean face) {
		Camera.Face[] faces = new Camera.Face[face ? 1 : 0];
		if (face) {
			faces[0] = new Camera.Face();
			faces[0].rect = new Rect(-300, -300, 300, 300);
			faces[0].score = 100;
		}
		faceListener.onFaceDetection(faces, last);
	}

	/** Needs @GraphicsMode(NATIVE) for real JPEG bytes. */
	private static byte[] jpeg(int w, int h) {
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(0xFF3366CC);
		Paint paint = new Paint();
		paint.setColor(0xFFFFCC99);
		canvas.drawOval(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
