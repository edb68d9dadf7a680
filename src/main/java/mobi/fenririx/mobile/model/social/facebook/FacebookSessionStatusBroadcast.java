/*
 * Message carrying the outcome of a Facebook login. FacebookUtils.addCallback posts one with the
 * result and a null exception, or the reverse on error.
 */
package mobi.fenririx.mobile.model.social.facebook;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import mobi.fenririx.common.message.Message;

public class FacebookSessionStatusBroadcast extends Message {
    public LoginResult loginResult;
    public final FacebookException exception;

    public FacebookSessionStatusBroadcast(LoginResult loginResult, FacebookException exception) {
        this.loginResult = loginResult;
        this.exception = exception;
    }
}
