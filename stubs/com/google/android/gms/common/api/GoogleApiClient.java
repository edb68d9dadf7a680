// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry
// serves: written from this app's calls only. The sign-in service it would connect to is not on
// this device (and Google+ is shut down), so connect() always ends in onConnectionFailed with
// SERVICE_MISSING and no resolution, delivered on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final OnConnectionFailedListener connectionFailedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks,
				OnConnectionFailedListener connectionFailedListener) {
			this.connectionCallbacks = connectionCallbacks;
			this.connectionFailedListener = connectionFailedListener;
		}

		public Builder addApi(Api api) {
			// No service is reached, so the APIs asked for change nothing.
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(connectionCallbacks, connectionFailedListener);
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connecting;

	private final Runnable failConnection = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
			for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(connectionFailedListeners)) {
				listener.onConnectionFailed(result);
			}
		}
	};

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		if (callbacks != null) {
			connectionCallbacks.add(callbacks);
		}
		if (failedListener != null) {
			connectionFailedListeners.add(failedListener);
		}
	}

	public void connect() {
		if (!connecting) {
			connecting = true;
			handler.post(failConnection);
		}
	}

	public void disconnect() {
		connecting = false;
		handler.removeCallbacks(failConnection);
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		connectionCallbacks.remove(callbacks);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		connectionFailedListeners.remove(listener);
	}
}
