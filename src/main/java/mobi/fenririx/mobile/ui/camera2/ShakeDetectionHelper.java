/*
 * Watches the gyroscope and reports whether the device has been held still. Each reading whose
 * squared angular speed reaches 0.25 posts a GYRO_SHAKE event and restarts the timer. isStable
 * becomes true two seconds after the last such reading.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.greenrobot.event.EventBus;

import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;

public class ShakeDetectionHelper {

	private static final long TIME_WAIT = 2000L;

	private long timeStamp;

	private final SensorManager sensorManager;


	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float gX = event.values[0];
			float gY = event.values[1];
			float gZ = event.values[2];
			float ft = gX * gX + gY * gY + gZ * gZ;
			// Comparing squares avoids a square root: 0.25 here equals a speed of 0.5 in the
			// sensor's units.
			if (timeStamp == -1 || ft >= 0.25f) {
				reset();
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public ShakeDetectionHelper(SensorManager sm) {
		sensorManager = sm;
	}

	public void start() {
		// Without a gyroscope the stamp stays -1, so isStable is always true.
		timeStamp = -1;
		Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyroscope != null) {
			sensorManager.registerListener(sensorEventListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
			reset();
		}
	}
	
	public void stop(){
		sensorManager.unregisterListener(sensorEventListener);
	}

	private void reset() {
		timeStamp = System.currentTimeMillis();
		EventBus.getDefault().post(new CameraEvent(CameraEvent.GYRO_SHAKE));
	}

	public boolean isStable() {
		return (System.currentTimeMillis() - timeStamp) >= TIME_WAIT;
	}

}
