package mobi.fenririx.mobile.ui.camera2.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mobi.fenririx.common.Log;

/**
 * Camera helpers. glWhiteScreenBugDevice answers false: the list of affected devices is not known.
 */
public final class CamUtils {

	/**
	 * Common locations of an su binary; any one present counts as root.
	 */
	private static final String[] SU_PATHS = { "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su" };

	private CamUtils() {
	}

	@SuppressWarnings("deprecation")
	public static Camera.CameraInfo getCameraInfo(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	/**
	 * True for a camera facing the user.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isFacing(int cameraId) {
		return getCameraInfo(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * A null list supports nothing.
	 */
	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.contains(value);
	}

	/**
	 * Heights of the panels above and below the square preview, which is as high as the screen is
	 * wide: the top panel takes a third of the rest, the bottom panel the remainder.
	 */
	@SuppressWarnings("deprecation")
	public static Pair<Integer, Integer> calcTopBottomHeights(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// For a 1080x1920 screen 840 is left over: top 280, bottom 560.
		int top = (height - width) / 3;
		// Taking the remainder keeps the sum at height - width when the division rounds down: 841
		// gives 280 and 561.
		int bottom = height - width - top;
		return new Pair<Integer, Integer>(top, bottom);
	}

	/**
	 * Devices whose GL surface turns white when the window switches to fullscreen.
	 */
	public static boolean glWhiteScreenBugDevice() {
		return false;
	}

	/**
	 * True when an su binary is present.
	 */
	public static boolean hasRootAccess() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Kills the media and camera servers as root; Android starts them again.
	 */
	public static void restartCameraService() {
		try {
			// The process is not waited for and its exit status is not read; only a failure to
			// start it is logged.
			Runtime.getRuntime().exec(new String[] { "su", "-c", "killall mediaserver cameraserver" });
		} catch (IOException e) {
			Log.e(e);
		}
	}
}
