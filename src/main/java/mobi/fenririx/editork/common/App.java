/*
 * Sets up the app process: on creation it records itself as the process-wide instance, then starts
 * crash reporting, analytics, the Facebook SDK, file storage, GL programs, a background scan of
 * image-sharing apps and push registration. The HTTP client, auth object and database helper are
 * built lazily on first request, each under its own lock. Every lazy getter goes through self(),
 * so each needs onCreate to have run first. Building the HTTP client also builds auth, because the
 * client is seeded with auth's stored cookie.
 */
package mobi.fenririx.editork.common;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;

import bolts.Task;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.concurrent.Callable;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.utils.ShareHelper;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.GcmIntentService;
import mobi.fenririx.mobile.db.DbOpenHelper;
import mobi.fenririx.mobile.db.DbSpec;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.gl.Program;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardsUtils;

import org.apache.http.cookie.Cookie;

public class App extends Application implements CommonApp {
	private static final Object httpClientLock = new Object();
	private static final Object authLock = new Object();
	private static final Object dbOpenHelperLock = new Object();
	private static HttpClient httpClient;
	private static DbOpenHelper dbOpenHelper;
	private static Auth auth;
	/**
	 * Set in onCreate. Until then self() throws IllegalStateException.
	 */
	private static App self;
	
	private static String[] PERMISSIONS_READ = new String[] {"user_photos","email","user_likes"};
	private static String[] PERMISSIONS_WRITE = new String[] {"publish_actions"};
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	public static App context() {
		return self();
	}

	@Override
	public SQLiteDatabase db() {
		// Double-checked creation. The unlocked test skips locking once the helper exists, and the
		// test inside the lock stops two racing threads from each building one.
		if (dbOpenHelper == null) {
			synchronized (dbOpenHelperLock) {
				if (dbOpenHelper == null) {
					dbOpenHelper = new DbOpenHelper(new DbSpec(), self());
				}
			}
		}
		SQLiteDatabase db;
		// Any Throwable on the first open gets one retry after a 50 ms pause, and an interrupt
		// during that pause is ignored. A second failure goes to the caller.
		try {
			db = dbOpenHelper.getWritableDatabase();
		} catch (Throwable e) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
			}
			db = dbOpenHelper.getWritableDatabase();
		}
		return db;
	}

	@Override
	public HttpClient httpClient() {
		if (httpClient == null) {
			synchronized (httpClientLock) {
				if (httpClient == null) {
					httpClient = new HttpClient(self());
					
					// The stored cookie is copied into the new client's cookie store only at
					// creation, so the first requests carry the session.
					Cookie cookie = auth().getCookie();
					if (cookie != null) {
						httpClient.client().getCookieStore().addCookie(cookie);
					}
				}
			}
		}
		return httpClient;
	}
	
	/**
	 * Static twin of httpClient(). It shares the same field and lock, so whichever is called first
	 * builds the only client.
	 */
	public static HttpClient getHttpClient() {
		if (httpClient == null) {
			synchronized (httpClientLock) {
				if (httpClient == null) {
					httpClient = new HttpClient(self());
					
					Cookie cookie = getAuthStatic().getCookie();
					if (cookie != null) {
						httpClient.client().getCookieStore().addCookie(cookie);
					}
				}
			}
		}
		return httpClient;
	}

	public HttpClient getDefaultHttpClient() {
		return getHttpClient();
	}

	@Override
	public Auth auth() {
		return getAuthStatic();
	}
	
	/**
	 * Same lazy, lock-guarded creation as the other singletons; both auth() and getHttpClient()
	 * end here.
	 */
	public static Auth getAuthStatic() {
		if (auth == null) {
			synchronized (authLock) {
				if (auth == null) {
					auth = new Auth(self());
				}
			}
		}
		return auth;
	}
	
	private static App self() {
		if (self == null) {
			throw new IllegalStateException();
		}
		return self;
	}
	
    private CallbackManager callbackManager;

	@Override
	public void onCreate() {
		// Assigned before super.onCreate and all setup, so any code reaching context() or the lazy
		// getters during startup finds the instance.
		self = this;
		super.onCreate();
		
        Fabric.with(this, new Crashlytics());
        
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setReportLocation(false);
        FlurryAgent.init(this, getFlurryApiKey());
        
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created once here, so getCallbackManager returns null before onCreate.
        callbackManager = CallbackManager.Factory.create();
		
		DecorationsSyncService.updatePrefFileName(this);
		FileDir.load(this);
		Program.init(getResources());
		// Returns at once, because the package query and ShareHelper update run on the background
		// executor.
		touchShareApps();
		
		CardsUtils.clearTempStorage();
		
		Log.setDebugMode(false);
		Log.setLogTag(getPackageName());
		AssertDebug.setDebugMode(false);

		initGcm();
	}
	
	private void touchShareApps() {
		Callable<Object> job = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				List<ResolveInfo> items = resolveInfosForImages();
				ShareHelper.getInstance().ensureHits(getApplicationContext(), items);
				return null;
			}

			// Lists activities that accept ACTION_SEND for any image MIME type, with no query
			// flags.
			private List<ResolveInfo> resolveInfosForImages() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				return getPackageManager().queryIntentActivities(intent, 0);
			}
		};
		Task.call(job, Task.BACKGROUND_EXECUTOR);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Undoes the FileDir.load done in onCreate.
		FileDir.unload(this);
	}

	@Override
	public String getFlurryApiKey() {
		return FLURRY_API_KEY;
	}

	@Override
	public String getContentProviderAuthority() {
		return "mobi.fenririx.mobile.contentprovider";
	}
	
	@Override
	public String[] getFacebookReadPermissions() {
		return PERMISSIONS_READ;
	}
	
	@Override
	public String[] getFacebookWritePermissions() {
		return PERMISSIONS_WRITE;
	}
	
	@Override
	public String getPublicKey() {
		return "YOUR_LICENSE_PUBLIC_KEY";
	}

	@Override
	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
	
	private void initGcm() {
		try {
			// The UnsupportedOperationException is swallowed so that startup continues.
			GCMRegistrar.checkDevice(this);
		} catch (UnsupportedOperationException e) {
		}
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// An empty registration id means the device is not yet registered, so registration is
		// requested. Otherwise, if the server does not yet have the id, it is sent only for a
		// logged-in, non-phantom user.
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				final Auth auth = getAuthStatic();
				if (auth.isLoggedInNotPhantom()) {
					new GcmIntentService.RegisterOnServerTask(this, regId).execute();
				}
			}
		}
	}

}
