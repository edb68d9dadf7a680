/*
 * Login callback that, on success, hands the access token string, its expiry and the stored origin
 * parameter to Auth.facebookLogIn; a cancel does nothing and an error is only logged.
 */
package mobi.fenririx.mobile.model.social.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.model.auth.Auth;

public class FacebookSessionStatusCallback implements FacebookCallback<LoginResult> {
    private final Auth auth;
    private final String originFlurryParameter;

    public FacebookSessionStatusCallback(Auth authInterface,
                                         String originFlurryParameter) {
        this.auth = authInterface;
        this.originFlurryParameter = originFlurryParameter;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // getExpires returns a Date, so getTime passes the expiry as milliseconds since the epoch.
        auth.facebookLogIn(accessToken.getToken(), accessToken.getExpires().getTime(),
                originFlurryParameter);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException exception) {
        Log.d("FB exception " + exception.getMessage());
    }
}
