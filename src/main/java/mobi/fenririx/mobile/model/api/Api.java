/*
 * Holds the service base address, a shared parser for response timestamps, and the query
 * parameters that name the calling app and its version.
 */
package mobi.fenririx.mobile.model.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Api {
	
	private static final String API_VERSION = "v4";
	
	private static final String RELEASE_BASE_URL = "http://service.example/api/" + API_VERSION;
	private static final String SANDBOX_BASE_URL = "http://sandbox.service.example/api/" + API_VERSION;

	public static final String BASE_URL = RELEASE_BASE_URL;

	private static DateFormat defaultResponseDateFormat;

	public static DateFormat getDefaultResponseDateFormat() {
		if (defaultResponseDateFormat == null) {
			// Built once and then shared; the pattern reads offsets such as +0100, and Locale.US
			// keeps parsing independent of the device locale.
			defaultResponseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
		}
		return defaultResponseDateFormat;
	}

	/**
	 * Returns for example app=<package>&app_version=42, with -1 as the version when the package
	 * info cannot be read.
	 */
	public static String appParams(Context context) {
		Context appContext = context.getApplicationContext();
		final String app = appContext.getPackageName();
		String appVersion = "-1";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(app, 0);
			appVersion = Integer.toString(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "app=" + app + "&app_version=" + appVersion;
	}
}
