/*
 * Drives one android.hardware.Camera from its own looper thread: RenderHandler receives message
 * codes and calls the matching method here, so opening, previewing, toggling, face detection and
 * capture run in order on that thread. The open camera, the current camera id and the
 * face-detection flag are shared between these methods and the camera callbacks. Progress is
 * reported outward by posting CameraEvent objects on the default EventBus. A capture stops face
 * detection, blocks new shots and face events for two seconds, and hands the JPEG to
 * SavePictureTask, optionally with the detected face mapped to preview space for smoothing.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.gl.GLHelper;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;
import mobi.fenririx.mobile.ui.camera2.ShakeDetectionHelper;
import mobi.fenririx.mobile.ui.camera2.util.CamUtils;

public class CameraController extends Thread implements SurfaceHolder.Callback, CamControllerInterface {

    private final Context context;
    private final PreviewLayout previewLayout;
    private ShakeDetectionHelper gyroHelper;
    private Camera camera;
    /**
     * Minimum time after face detection starts before a face may be reported as appeared.
     */
    private final static long FACE_DETECTION_TIMEOUT = 50; // milliseconds
    private int currentCamId;
    /**
     * Set when takeShot begins; isTakingPicture measures the shot window from it.
     */
    private long shotingStartedTimestamp;
    private long detectionStartingTime;
    /**
     * Zero means no face is currently reported; otherwise it is the time FACE_APPEARED was posted.
     */
    private long faceAppearanceTime;
    private SensorEventListener eventListener;
    /**
     * Last face seen by the listener, kept even while stamping is suppressed during a shot, and
     * read by takeShot's picture callback.
     */
    public Camera.Face face;
    /**
     * Length of the window after a shot starts in which further shots and face events are ignored.
     */
    private final static long SAFE_SHOOTING_PERIOD = 2000; // milliseconds
    private RenderHandler mHandler;
    /**
     * Guards mReady so waitUntilReady can block until run has created mHandler.
     */
    private final Object mStartLock = new Object();
    public final static int FACE_DETECTION_STOPPED = 50;
    public final static int FACE_DETECTION_TICK = 20;
    public final static int FACE_DETECTION_TICKS = 100;


    /**
     * True from startFaceDetecion until stopFaceDetection; stopPreview and releaseCamera clear it
     * through stopFaceDetection.
     */
    public boolean faceDetectionEnabled;

    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
	    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // The first face is cached even while a shot is in progress, so the picture callback
            // can use the latest rect.
            if (faces.length > 0)
                CameraController.this.face = faces[0];

            // stamp only when picture shot on another thread is finished.
            if (camera != null && !isTakingPicture()) {
                // An empty array clears the stamp and a non-empty one may set it, so appear and
                // disappear events alternate.
                if (faces.length == 0)
                    distampFace();
                else
                    stampFace(faces[0]);
            }
		}


	};
    public static final String CAMERA_FACING = "CAMERA_FACING";
    private boolean mReady = false;

	private boolean isTakingPicture() {
		// Example: a shot started at 10000 ms keeps this true through 11999 ms; at 12000 ms it
		// turns false.
		return System.currentTimeMillis() - shotingStartedTimestamp <  SAFE_SHOOTING_PERIOD ;
	}

    public CameraController(Context context, PreviewLayout previewLayout) {

        // The application context is kept because it is later handed to background save tasks.
        this.context = context.getApplicationContext();
        SensorManager sensorMngr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyroHelper = new ShakeDetectionHelper(sensorMngr);
        this.previewLayout = previewLayout;
        // Registering as the surface callback lets surfaceDestroyed stop the preview.
        this.previewLayout.setSurfaceListenerCallback(this);
        this.faceDetectionEnabled = false;
        // Picks the first front camera; the id stays 0 when none exists, and loadSettings may
        // later override it.
        setFacingCameraAsCurrent();
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    /**
     * Runs on the controller thread and holds the controller weakly, so queued messages do not
     * keep it reachable.
     */
    static class RenderHandler extends Handler {
        public final static int MSG_TOGGLE_CAMERA = 0;
        public final static int MSG_START_FACE_DETECTION = 1;
        public final static int MSG_STOP_FACE_DETECTION = 2;
        public final static int MSG_OPEN_CAMERA = 3;
        public final static int MSG_RELEASE_CAMERA = 4;
        public final static int MSG_TAKE_SHOT = 5;
        public final static int MSG_START_PREVIEW = 6;
        public final static int MSG_SET_FLASH_STATE = 7;
        public final static int MSG_LOAD_SETTINGS = 8;
        public final static int MSG_SAVE_SETTINGS = 9;
        private WeakReference<CameraController> mWeakCamController;

        public RenderHandler(CameraController t) {
            mWeakCamController = new WeakReference<CameraController>(t);
        }


        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // A null referent means the controller was collected; every message is then ignored.
            CameraController those = mWeakCamController.get();
            // Settings do not need an open camera: the facing is loaded before the first open.
            if (those != null && what == MSG_LOAD_SETTINGS) {
                those.loadSettings((SharedPreferences) msg.obj);
                return;
            }
            if (those != null && what == MSG_SAVE_SETTINGS) {
                those.saveSettings((SharedPreferences.Editor) msg.obj);
                return;
            }
            // Every other message except open is dropped while no camera is open, so requests sent
            // before MSG_OPEN_CAMERA or after release are silently lost.
            if (those == null || (what != MSG_OPEN_CAMERA && those.camera == null)) {
                return;
            }

            switch (what) {
            case MSG_TOGGLE_CAMERA:
                those.toggleCamera();
                break;
            case MSG_START_FACE_DETECTION:
                those.startFaceDetecion();
                break;
            case MSG_STOP_FACE_DETECTION:
                those.stopFaceDetection();
                break;
            // Open is the only message accepted while no camera exists.
            case MSG_OPEN_CAMERA:
                those.openCamera();
                break;
            case MSG_RELEASE_CAMERA:
                those.releaseCamera();
                break;
            case MSG_TAKE_SHOT:
                those.takeShot();
                break;
            case MSG_START_PREVIEW:
                 those.startPreview();
                 break;
            case MSG_SET_FLASH_STATE:
                 those.setFlashMode((String) msg.obj);
                 break;

            default:
                break;
            }
        }



    }

    @Override
    public void run() {
        // The looper must exist before the handler is built, since the handler binds to this
        // thread's looper.
        Looper.prepare();
        mHandler = new RenderHandler(this);
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notify();    // signal waitUntilReady()
        }

        // Processes messages here until the looper is quit.
        Looper.loop();

        synchronized (mStartLock) {
            mReady = false;
        }
    }

    /**
     * Blocks the caller until run has created the handler; the loop re-checks mReady after each
     * wakeup, and an interrupt is swallowed so waiting continues.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ie) { /* not expected */
                }
            }
        }
    }

    private void distampFace() {
        // Posts only when a face was stamped, so a run of empty frames produces a single
        // FACE_DISAPPEARED.
        if (faceAppearanceTime != 0) {
            faceAppearanceTime = 0;
            EventBus.getDefault().post(new CameraEvent(CameraEvent.FACE_DISAPPEARED));
        }
    }

    private void stampFace(Camera.Face face) {
        long stamp = System.currentTimeMillis();
        // Example: detection started at 1000 ms; a face at 1030 is ignored (30 < 50), one at 1060
        // is stamped and posts FACE_APPEARED once; later faces do nothing until distampFace resets
        // the stamp.
        if (stamp - detectionStartingTime >= FACE_DETECTION_TIMEOUT && faceAppearanceTime == 0) {
                faceAppearanceTime = stamp;
                EventBus.getDefault().post(new CameraEvent(CameraEvent.FACE_APPEARED));
        }
    }

    private void setFacingCameraAsCurrent() {
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = CamUtils.getCameraInfo(camIdx);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                currentCamId = camIdx;
                break;
            }
        }
    }

    @Override
    public void toggleCamera() {
        // Saved first because releaseCamera clears the flag through stopPreview and
        // stopFaceDetection.
        boolean facePrevEnabled = faceDetectionEnabled;
        releaseCamera();
        // Cycles through ids: with 2 cameras and id 1, the increment gives 2 and 2 % 2 = 0,
        // wrapping to the first camera.
        currentCamId = ++currentCamId % Camera.getNumberOfCameras();
        openCamera();
        // Preview starts only if the surface texture exists; otherwise startPreview returns
        // without effect.
        startPreview();
        if (facePrevEnabled)
            startFaceDetecion();
    }

    @Override
    public void startFaceDetecion() {
        // Repeated calls do nothing. The flag is set before the support check, so it stays true on
        // cameras reporting no face support.
        if (!faceDetectionEnabled) { 
            faceDetectionEnabled = true;
            Camera.Parameters parameters = camera.getParameters();
    	    if(parameters.getMaxNumDetectedFaces() > 0){ 
                // A runtime failure from the camera is swallowed and the flag stays set.
                try {
                    // Start time that stampFace uses to delay the first appearance event.
                    detectionStartingTime = System.currentTimeMillis();
            		camera.setFaceDetectionListener(faceDetectionListener);	
            		camera.startFaceDetection();
                    startShakingDetection();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    @Override
    public void stopFaceDetection() {
        // Only acts when enabled, so FACE_DETECTION_DISABLED is posted once per enable, even if
        // the camera call throws.
        if (faceDetectionEnabled) {
            faceDetectionEnabled = false;
            try {
                // Clearing both times means the next start re-applies the 50 ms delay and can post
                // FACE_APPEARED again.
                detectionStartingTime = 0;
                faceAppearanceTime = 0;
                camera.stopFaceDetection();
                stopShakingDetection();
            } catch (RuntimeException ignored) {
            }
            EventBus.getDefault().post(new CameraEvent(CameraEvent.FACE_DETECTION_DISABLED));
        }
    }


    @Override
	public synchronized void openCamera() {
        if (camera == null) {
            try {
                setupCamera(Camera.open(currentCamId));
            }
            catch(RuntimeException e) {
                EventBus.getDefault().post(new CameraEvent(CameraEvent.CAMERA_ERROR));
            }
        }
	}

	@Override
	public synchronized void releaseCamera() {
            if (camera != null) {
                camera.setPreviewCallback(null);
                stopPreview();
                camera.release();
                this.camera = null;
            }
	}

    @Override
	public void takeShot() {

		// A second call within two seconds of the previous shot is ignored.
		if (camera != null && !isTakingPicture() ) {

            // if face detection is enabled we will apply post-processing
            boolean fd = faceDetectionEnabled;
		    // Setting the stamp first also stops the face listener from posting events during the
		    // capture.
		    shotingStartedTimestamp = System.currentTimeMillis();

		    // important: first of all stop face detection
		    stopFaceDetection();
		    EventBus.getDefault().post(new CameraEvent(CameraEvent.CAPTURE_STARTED));

		    Camera.Parameters parameters = camera.getParameters();
		    Camera.CameraInfo camInfo = getCameraInfo();
            // The JPEG rotation is set to the sensor orientation of the current camera.
            parameters.setRotation(camInfo.orientation);
            camera.setParameters(parameters);

            camera.setPreviewCallback(null);
    	    camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    EventBus.getDefault().post(new CameraEvent(CameraEvent.ON_SHUTTER));
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    EventBus.getDefault().post(new CameraEvent(CameraEvent.CAPTURE_FRAME_TAKEN));
                    // Smoothing applies only when the "blur" preference (default true) is on and
                    // detection was active at the shot; the cached face rect is mapped into
                    // preview space, with mirroring chosen by whether the camera is facing.
                    if (getPreprocessOption(context) && fd) {
                        RectF rect = GLHelper.mapFace(faceRect(), previewLayout.surfaceView.cameraFrameProvider, 
                                CamUtils.isFacing(currentCamId));
                        new SavePictureTask(context, data, currentCamId, rect).execute(savePictureCallback);
                    } else {
                        new SavePictureTask(context, data, currentCamId).execute(savePictureCallback);
                    }
                }
            });
        }
    }

    private Rect faceRect() {
        if (face != null) {
            return face.rect != null ? face.rect : null;
        }
        return null;
    }

    private boolean getPreprocessOption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("blur", true);
    }

    /**
     * Runs when SavePictureTask finishes: clears every pending message on the controller handler,
     * then logs the error or posts CAPTURE_FRAME_SAVED with the card as extra data.
     */
    private CallbackAsyncTask.Callback<CardData> savePictureCallback = new CallbackAsyncTask.Callback<CardData>() {
        @Override
        public void onFinish(CallbackAsyncTask<CardData> task, CardData card, Throwable error) {

            mHandler.removeCallbacksAndMessages(null);

            if (error != null) {
                Log.e(error);
            } else {
                EventBus.getDefault().post(new CameraEvent(CameraEvent.CAPTURE_FRAME_SAVED, card));
            }
        }
    };

    @Override
    synchronized public void startPreview() {
        // Needs an open camera and an existing surface texture; otherwise nothing happens and no
        // event is posted.
        if (camera == null || previewLayout == null || previewLayout.surfaceView == null ||
                previewLayout.surfaceView.getTexture() == null)
            return;
        try {
            camera.setPreviewTexture(previewLayout.surfaceView.getTexture());
            // The frame provider gets a transverse orientation for a facing camera and a
            // 270-degree rotation otherwise.
            if (CamUtils.isFacing(currentCamId)) {
                previewLayout.surfaceView.cameraFrameProvider.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
            } else {
                previewLayout.surfaceView.cameraFrameProvider.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
            }

        } catch (IOException ex) {
            Log.e(ex.toString());
            // If binding the texture fails, the preview is not started.
            return;
        }
        camera.startPreview();
    }

	public List<String> getFlashModes() {
	    // Returns null when no camera is open.
	    Camera.Parameters params = camera != null ? camera.getParameters() : null;
	    return params != null ? params.getSupportedFlashModes() : null;
	}

	public String getFlashMode() {
	    Camera.Parameters params = camera.getParameters();
	    return params.getFlashMode();
	}

    @Override
    public void setFlashMode(String flashMode) {
        // Ignored without a camera; an unsupported mode makes setParameters throw, which is
        // swallowed so the previous mode stays.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            try {
                params.setFlashMode(flashMode);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                // flash mode not supported
            }
        }
    }

	@Override
	public void saveSettings(SharedPreferences.Editor editor) {
	    // Stores the camera id itself; apply writes it asynchronously.
	    editor.putInt(CAMERA_FACING, currentCamId);
	    editor.apply();
	}

	@Override
	public void loadSettings(SharedPreferences prefs) {
	    // The current id is the fallback when nothing was saved, and the loaded id takes effect at
	    // the next openCamera.
	    currentCamId = prefs.getInt(CAMERA_FACING, currentCamId);
	}

	public Camera camera() {
	    return camera;
	}

    /**
     * Stops face detection too, so its state and events end with the preview; the texture is
     * released only after the camera stops drawing into it.
     */
    synchronized public void stopPreview() {
        if (camera != null) {
            stopFaceDetection();
            camera.stopPreview();
            if (previewLayout != null && previewLayout.surfaceView != null)
                previewLayout.surfaceView.releaseTexture();
        }
    }

	public Camera.CameraInfo getCameraInfo() {
	    return CamUtils.getCameraInfo(currentCamId);
	}


    /**
     * The field is stored first because getFlashModes and getFlashMode read it. Parameters are
     * applied before the flash info is gathered, and CAMERA_READY then carries flash modes,
     * current flash mode, face support and the front flag.
     */
    synchronized private void setupCamera (Camera camera)
    {
        this.camera = camera;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(100);
        setupAutoFocus(parameters);
        setupPictureSize(parameters);
        setupPreviewSize(parameters);

        camera.setParameters(parameters);

        CameraEvent.CameraParameters cameraParams = new CameraEvent.CameraParameters();
        cameraParams.flashModes = getFlashModes();
        cameraParams.flashMode = getFlashMode();
        cameraParams.faceDetectionAvailable = parameters.getMaxNumDetectedFaces() > 0;
        cameraParams.isFrontCamera = CamUtils.isFacing(currentCamId);

        EventBus.getDefault().post(new CameraEvent(CameraEvent.CAMERA_READY, cameraParams));
    }

    private void setupAutoFocus(Camera.Parameters parameters) {
        parameters.setFocusMode(getFocusMode(parameters));
    }

    /**
     * Prefers continuous-picture focus, then auto, and otherwise keeps the mode the camera already
     * has.
     */
    public String getFocusMode(Camera.Parameters parameters) {
        List<String> supports = parameters.getSupportedFocusModes();
        String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if (!CamUtils.isSupported(focusMode, supports)) {
            if (CamUtils.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, supports)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                focusMode = parameters.getFocusMode();
            }
        }
        return focusMode;
  }

    final private static int PREFFERED_PICTURE_WIDTH = 1440;
    final private static int PREFFERED_PICTURE_HEIGHT = 1080;

    private void setupPictureSize(Camera.Parameters parameters) {
        // We will find the largest picture size with 4:3 aspect ratio
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size pickedSize = null;
        for (Camera.Size size : sizes) {
            // The 4:3 test is exact in integers: 1440x1080 gives 4*1080 = 3*1440 = 4320. Among
            // 640x480, 1280x960 and 1920x1440, the last exceeds the bounds and 1280x960 wins on
            // area.
            if (PREFFERED_PICTURE_WIDTH >= size.width && PREFFERED_PICTURE_HEIGHT >= size.height &&
                    4 * size.height == 3 * size.width &&
                    (pickedSize == null || pickedSize.width * pickedSize.height < size.width * size.height)) {
                pickedSize = size;
            }
        }
        // Without a match it falls back to 1440x1080 even if the camera does not list it; the
        // frame provider is given the same size so its face mapping matches the JPEG.
        if (pickedSize == null) {
            parameters.setPictureSize(PREFFERED_PICTURE_WIDTH, PREFFERED_PICTURE_HEIGHT);
            previewLayout.surfaceView.cameraFrameProvider.setPictureSize(PREFFERED_PICTURE_WIDTH, PREFFERED_PICTURE_HEIGHT);
        } else {
            parameters.setPictureSize(pickedSize.width, pickedSize.height);
            previewLayout.surfaceView.cameraFrameProvider.setPictureSize(pickedSize.width, pickedSize.height);
        }
    }

    final private static int PREFFERED_PREVIEW_WIDTH = 1440;
    final private static int PREFFERED_PREVIEW_HEIGHT = 1080;

    private void setupPreviewSize(Camera.Parameters parameters) {
        // We will find the largest preview size with 4:3 aspect ratio
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size pickedSize = null;
        for (Camera.Size size : sizes) {
            // Same bounds and 4:3 rule as for pictures, keeping the largest area.
            if (PREFFERED_PREVIEW_WIDTH >= size.width && PREFFERED_PREVIEW_HEIGHT >= size.height &&
                    4 * size.height == 3 * size.width &&
                    (pickedSize == null || pickedSize.width * pickedSize.height < size.width * size.height)) {
                pickedSize = size;
            }
        }
        // Same fallback as for pictures; the preview size is not passed to the frame provider.
        if (pickedSize == null) {
            parameters.setPreviewSize(PREFFERED_PREVIEW_WIDTH, PREFFERED_PREVIEW_HEIGHT);
        } else {
            parameters.setPreviewSize(pickedSize.width, pickedSize.height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is going away, so the preview stops before its texture disappears.
        stopPreview();
    }

    /**
     * Shake detection runs only while face detection is started.
     */
    private void startShakingDetection() {
        gyroHelper.start();

    }
    private void stopShakingDetection() {
        gyroHelper.stop();
    }

}
