// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus), which no registry
// serves: written from this app's calls only.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
	public static final Api API = new Api();

	private Plus() {
	}
}
