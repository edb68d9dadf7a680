package mobi.fenririx.mobile.ui.camera2;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;
import mobi.fenririx.mobile.ui.camera2.controller.PostProcessed;

/**
 * Test helper: the camera events the main thread has been handed, in order; a face smoothing
 * that gave a new card counts as -1.
 */
public class CameraEvents {
	/**
	 * Event types in delivery order; a PostProcessed without a new card is not recorded.
	 */
	public final List<Integer> types = new ArrayList<Integer>();

	/**
	 * EventBus finds these methods by the name onEventMainThread and calls them on the main
	 * thread, so the name has to stay.
	 */
	public void onEventMainThread(CameraEvent e) {
		types.add(e.getEventType());
	}

	public void onEventMainThread(PostProcessed e) {
		if (e.newCard != null) {
			types.add(-1);
		}
	}
}
