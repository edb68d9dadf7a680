/*
 * Runs an OAuth authorization-code sign-in inside a WebView and returns the outcome to the caller
 * through the launching intent's extras. The WebView loads the authorize page, and every
 * navigation goes through webViewClient; a URL on the redirect host goes to handleResponse. With a
 * code, a RequestTokenTask exchanges it while a progress dialog is shown, and its callback puts
 * the tokens or the error message into the result. requestTokenTask is shared by onDestroy, the
 * dialog cancel listener and the callback, and each abandons it or clears it so it is dropped at
 * most once.
 */
package mobi.fenririx.mobile.ui.social;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;

public final class OdnoklasnikiAuthActivity extends Activity {

	private static final int PROGRESS_DALOG_ID = 0;
	public static final String REDIRECT_URI = "http://auth-redirect.example/auth";

	public static final String RESULT_EXTRA_ACCESS_TOKEN = "access_token";
	public static final String RESULT_EXTRA_TOKEN_TYPE = "token_type";
	public static final String RESULT_EXTRA_REFRESH_TOKEN = "refresh_token";
	public static final String RESULT_EXTRA_ERROR = "error";

	public static final String ERROR_WRONG_RESPONSE = "wrong_response";

	private View progress;
	private RequestTokenTask requestTokenTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oauth_activity);
	}

	/**
	 * WebView setup lives here because setContentView in onCreate triggers this callback once the
	 * layout views exist.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		progress = findViewById(R.id.progress);

		WebView webView = (WebView) findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		// Clearing SSL choices and the disk cache keeps an earlier session's stored state out of
		// this sign-in page.
		webView.clearSslPreferences();
		webView.clearCache(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// response_type=code makes the server return a code as a query parameter on REDIRECT_URI,
		// and its host must match the check in webViewClient.
		String url = "https://www.odnoklassniki.ru/oauth/authorize?client_id=ODNOKLASSNIKI_CLIENT_ID&scope=VALUABLE ACCESS;PHOTO CONTENT&response_type=code&redirect_uri="
				+ REDIRECT_URI;
		webView.loadUrl(url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		if (id == PROGRESS_DALOG_ID) {
			result = ProgressDialog.show(this,
					getString(R.string.odnoklasnikiAuth_loggingIn_dialog_title), null, true,
					true, onProgressDialogCancelListener);
		} else {
			AssertDebug.fail();
			result = null;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (requestTokenTask != null) {
			requestTokenTask.abandon();
			requestTokenTask = null;
		}
	}

	/**
	 * A code takes precedence over an error parameter; if neither is present the caller gets
	 * ERROR_WRONG_RESPONSE.
	 */
	private void handleResponse(Uri uri) {
		String authorizationCode = uri.getQueryParameter("code");
		String error = uri.getQueryParameter("error");

		if (authorizationCode != null) {
			initializeGetAccessTokenSequence(authorizationCode);
		} else {
			// Failures still end with RESULT_OK, so callers must check for the error extra rather
			// than the result code.
			Intent intent = getIntent();
			if (error != null) {
				intent.putExtra(RESULT_EXTRA_ERROR, error);
			} else {
				intent.putExtra(RESULT_EXTRA_ERROR, ERROR_WRONG_RESPONSE);
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void initializeGetAccessTokenSequence(String authorizationCode) {
		// The dialog is shown first so that the user can cancel it, which abandons the task
		// started below.
		showDialog(PROGRESS_DALOG_ID);

		HttpClient httpClient = AppImpl.from(this).httpClient();
		requestTokenTask = new RequestTokenTask(httpClient, authorizationCode);
		requestTokenTask.execute(requestTokenTaskCallback);
	}

	private final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Only the host is compared, case-insensitively; the redirect page itself is never
			// loaded.
			if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("auth-redirect.example")) {
				handleResponse(uri);
			} else {
				view.loadUrl(url);
			}
			// Returning true after loadUrl keeps every other page inside this WebView instead of
			// an external browser.
			return true;
		}

	};

	private final WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar stays visible until a page reports 100 percent.
			progress.setVisibility(newProgress != 100 ? View.VISIBLE : View.INVISIBLE);
		}

	};

	private DialogInterface.OnCancelListener onProgressDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (requestTokenTask != null) {
				requestTokenTask.abandon();
				requestTokenTask = null;
			}

			// No setResult is called here, so the caller receives RESULT_CANCELED.
			finish();
		}
	};

	private final CallbackAsyncTask.Callback<Result> requestTokenTaskCallback = new CallbackAsyncTask.Callback<Result>() {

		@Override
		public void onFinish(CallbackAsyncTask<Result> task, Result result, Throwable exception) {
			Intent intent = getIntent();
			if (exception == null) {
				intent.putExtra(RESULT_EXTRA_ACCESS_TOKEN, result.accessToken);
				intent.putExtra(RESULT_EXTRA_TOKEN_TYPE, result.tokenType);
				intent.putExtra(RESULT_EXTRA_REFRESH_TOKEN, result.refreshToken);
			} else {
				// The exception message may be null, giving a null error extra.
				intent.putExtra(RESULT_EXTRA_ERROR, exception.getMessage());
			}

			// Clearing the field first stops onDestroy from abandoning a task that has already
			// finished.
			requestTokenTask = null;
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
