/*
 * Wraps one Apache DefaultHttpClient, configured once in the constructor and shared by every
 * request made through this object. The constructor sets TCP no-delay, 15-second timeouts,
 * HTTP/1.1 with expect-continue, and a user agent built from the app's package info and the device
 * build. It registers http on port 80 and https on port 443 and pools connections in a manager
 * built for concurrent use. Each execute variant wraps a URL in a GET, POST or DELETE and returns
 * whatever the given ResponseHandler produces. The overloads without a handler pass a NoResult and
 * return nothing.
 */
package mobi.fenririx.common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.http.results.NoResult;

import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClient {

	private final DefaultHttpClient client;
	
	public HttpClient(Context context) {
		final HttpParams params = new BasicHttpParams();
		
		HttpConnectionParams.setTcpNoDelay(params, true);
		// 15 * 1000 ms is 15 seconds, both for opening the connection and for each wait on socket
		// data.
		HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
		HttpConnectionParams.setSoTimeout(params, 15 * 1000);
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        // With expect-continue, a request that has a body first sends its headers and waits for
        // the server's 100-continue before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, createUserAgentString(context));
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));        
        
        // These limits must be set on params before the manager is built from them;
        // up to 200 connections in total, 50 per route.
        ConnManagerParams.setMaxTotalConnections(params, 200);
        // Every route gets the same cap of 50, whatever its host.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
        	@Override
        	public int getMaxForRoute(HttpRoute route) {
        		return 50;
        	}
        });
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		client = new DefaultHttpClient(cm, params);
	}
	
	@SuppressLint("DefaultLocale") 
	private String createUserAgentString(Context context) {
		final String packageName = context.getPackageName();
		// When the package lookup fails, the user agent still gets built, using "unknown" and 0 as
		// the version name and code.
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			AssertDebug.fail();
		}
		
		String versionName = packageInfo != null ? packageInfo.versionName : "unknown";
		int versionCode = packageInfo != null ? packageInfo.versionCode : 0;
		
		int sdkVer = Build.VERSION.SDK_INT;
		// Slashes separate the user agent fields. The release has its slashes removed, and the
		// model has each one replaced by "<slash>", so a model "A/B" becomes "A<slash>B".
		String rel = Build.VERSION.RELEASE.replace("/", "");
		String model = Build.MODEL.replace("/", "<slash>");
		
		// The release text is cut to its first 40 characters.
		if (rel.length() > 40) {
			rel = rel.substring(0, 40);
		}

		// Example: version code 12, name 1.2, SDK 19, release 4.4 and model X1 give the fixed
		// prefix followed by "/12/1.2/19/4.4/X1".
		return String.format(
				"Bright Camera for Android/%d/%s/%d/%s/%s",
				versionCode, versionName, sdkVer, rel, model);
	}

	public <R> R execute(HttpUriRequest aRequest, ResponseHandler<R> responseHandler)
			throws IOException {
		return client.execute(aRequest, responseHandler);
	}

	
	/**
	 * A bare URL is sent as a GET, and the handler's result is returned. Errors from the
	 * connection or the handler come out as IOException.
	 */
	public <R> R execute(String url, ResponseHandler<R> responseHandler)
			throws IOException {
		return client.execute(new HttpGet(url), responseHandler);
	}
	
	public void execute(String url) throws IOException {
		client.execute(new HttpGet(url), new NoResult());
	}
	
	public <R> R executePost(String url, ResponseHandler<R> responseHandler)
			throws IOException {
		return client.execute(new HttpPost(url), responseHandler);
	}
	
	public void executePost(String url) throws IOException {
		client.execute(new HttpPost(url), new NoResult());
	}
	
	public <R> R executeDelete(String url, ResponseHandler<R> responseHandler)
			throws IOException {
		return client.execute(new HttpDelete(url), responseHandler);
	}
	
	public void executeDelete(String url) throws IOException {
		client.execute(new HttpDelete(url), new NoResult());
	}

	/**
	 * Requests made directly on this client share the same pool, timeouts and user agent.
	 */
	public DefaultHttpClient client() {
		return client;
	}
}
