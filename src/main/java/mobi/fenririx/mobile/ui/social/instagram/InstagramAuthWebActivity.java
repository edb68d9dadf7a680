/*
 * Hosts a WebView that opens the provider's token login page and watches each navigation for the
 * redirect URL. When the redirect arrives, the token or an error code is put into the launching
 * intent's extras, and that intent is returned as the result. Callers must read the extras to tell
 * success from failure. An analytics session is open from onStart to onStop.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class InstagramAuthWebActivity extends BcamDefaultActivity
{
    /**
     * Extra keys the caller reads from the result intent, plus the error code used when the
     * redirect cannot be parsed.
     */
    public static final String RESULT_EXTRA_TOKEN = "token";
    public static final String RESULT_EXTRA_ERROR = "error";
    public static final String ERROR_WRONG_RESPONSE = "wrong_response";
    private View progress;

    private final WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            Uri uri = Uri.parse(url);
            // Only the redirect host together with this path ends the login. Every other URL is
            // loaded in the same WebView, and returning true keeps the navigation out of an
            // external browser.
            if ("bcam.example".equals(uri.getHost()) && "/instagram/login-redirect-android".equals(uri.getPath()))
            {
                Intent intent = getIntent();
                String fragment = uri.getFragment();
                if (fragment != null)
                {
                    // On success the fragment reads "access_token=<token>"; everything after the
                    // prefix is stored as the token.
                    if (fragment.startsWith("access_token="))
                    {
                        String token = fragment.substring("access_token=".length());
                        intent.putExtra(RESULT_EXTRA_TOKEN, token);
                    }
                    else
                    {
                        intent.putExtra(RESULT_EXTRA_ERROR, ERROR_WRONG_RESPONSE);
                    }
                }
                else
                {
                    // With no fragment, a failure arrives as an "error" query parameter. If that
                    // is missing too, the generic wrong-response code is used.
                    String errorValue = uri.getQueryParameter("error");
                    if (errorValue != null)
                    {
                        intent.putExtra(RESULT_EXTRA_ERROR, errorValue);
                    }
                    else
                    {
                        intent.putExtra(RESULT_EXTRA_ERROR, ERROR_WRONG_RESPONSE);
                    }
                }
                // Every redirect returns RESULT_OK, errors included, so the extras decide the
                // outcome.
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                webView.loadUrl(url);
            }
            return true;
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient()
    {

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // The indicator shows until progress reaches 100, then becomes INVISIBLE, so it keeps
            // its layout space.
            progress.setVisibility(newProgress != 100? View.VISIBLE: View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instagram_auth_web_activity);
    }

    @Override
    public void onContentChanged()
    {
        // Runs right after setContentView, so progress is assigned before loadUrl can trigger any
        // progress callback.
        super.onContentChanged();
        progress = findViewById(R.id.progress);
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearSslPreferences();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl("https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID" +
                "&redirect_uri=http://bcam.example/instagram/login-redirect-android&response_type=token&scope=basic+likes+comments&display=touch");
    }

    @Override
    protected void onStart() {
        super.onStart();
        String flurryId = ((CommonApp)getApplication()).getFlurryApiKey();
        FlurryAgent.onStartSession(this, flurryId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
