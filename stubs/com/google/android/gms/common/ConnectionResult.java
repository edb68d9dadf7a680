// Stand-in for Google Play services (com.google.android.gms.common), which no registry serves:
// written from this app's calls only. The outcome of a failed connection; this stand-in never
// carries a resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public PendingIntent getResolution() {
		return resolution;
	}
}
