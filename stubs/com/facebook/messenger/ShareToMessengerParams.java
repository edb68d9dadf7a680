// Stand-in for the Facebook Messenger platform SDK (com.facebook.messenger), which no registry
// serves: written from this app's calls only. What to send to Messenger: a content URI and its
// MIME type.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
	public final Uri uri;
	public final String mimeType;

	private ShareToMessengerParams(Builder builder) {
		uri = builder.uri;
		mimeType = builder.mimeType;
	}

	public static Builder newBuilder(Uri uri, String mimeType) {
		return new Builder(uri, mimeType);
	}

	public static class Builder {
		private final Uri uri;
		private final String mimeType;

		Builder(Uri uri, String mimeType) {
			this.uri = uri;
			this.mimeType = mimeType;
		}

		public ShareToMessengerParams build() {
			return new ShareToMessengerParams(this);
		}
	}
}
