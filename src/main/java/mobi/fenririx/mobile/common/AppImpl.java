package mobi.fenririx.mobile.common;

import android.content.Context;

/**
 * Reaches the CommonApp from any context: the application context must be the app's
 * Application class, which implements CommonApp.
 */
public final class AppImpl {

	private AppImpl() {
	}

	public static CommonApp from(Context context) {
		// Throws ClassCastException if the Application class does not implement CommonApp.
		return (CommonApp) context.getApplicationContext();
	}
}
