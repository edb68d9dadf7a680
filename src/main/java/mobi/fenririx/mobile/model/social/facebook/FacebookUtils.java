/*
 * Static helpers around the Facebook SDK login and a private preferences file. Login goes through
 * LoginManager: showLoginDialog asks for read permissions only when the current token lacks them,
 * showPublishPermissionsDialog asks for write permissions, and addCallback turns results into
 * FacebookSessionStatusBroadcast messages. The preferences file keeps the current user id and
 * name, written by setCurrentUser and removed by clearData, plus a skip-timeline flag set from the
 * user's choice in showAskSkipTimeLineDialog.
 */
package mobi.fenririx.mobile.model.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;

public final class FacebookUtils {
    private static final String PREFERENCES_FILE_NAME = "model.facebook_prefs";

    private static final String SKIP_TIMELINE = "facebook_skip_timeline";
    private static final String CURRENT_USER_ID = "CURRENT_USER_ID";
    private static final String CURRENT_USER_NAME = "CURRENT_USER_NAME";

    private static CallbackManager callbackManager;


    /**
     * Synchronized so that two threads making the first call at once cannot create two managers.
     */
    public static synchronized CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public static void addCallback(LoginManager lm) {
        // Registers on the static field as it stands, so getCallbackManager must have run first
        // for the manager to exist.
        lm.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success and error each post one broadcast with the other field null. A
                        // cancel posts nothing.
                        new FacebookSessionStatusBroadcast(loginResult, null).post();

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        new FacebookSessionStatusBroadcast(null, exception).post();
                    }
                });
    }

    public static void showLoginDialog(Activity activity, FacebookCallback<LoginResult> callback) {
        showLoginDialog(activity, callback, AppImpl.from(activity).getFacebookReadPermissions());
    }

    private static void showLoginDialog(Activity activity, FacebookCallback<LoginResult> callback, String... permissions) {
        List<String> permList = Arrays.asList(permissions);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        LoginManager loginManager = LoginManager.getInstance();
        // Login starts only when there is no token or a requested permission is missing. For
        // example, asking for email and public_profile with a token that holds only public_profile
        // starts it. Otherwise nothing happens and the callback is never called.
        if (accessToken == null || !isSubsetOf(permList, accessToken.getPermissions())) {
            loginManager.registerCallback(AppImpl.from(activity).getCallbackManager(), callback);
            loginManager.logInWithReadPermissions(activity, permList);
        }
    }

    /**
     * True when every element of subset is in superset; an empty subset always gives true.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    public static void showPublishPermissionsDialog(Activity activity) {
        // The application context must be a CommonApp or the cast throws. No callback is
        // registered here.
        CommonApp app = (CommonApp) activity.getApplicationContext();
        String[] permissions = app.getFacebookWritePermissions();
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(permissions));
    }

    public static void clearData(Context context) {
        // Logs out of the SDK, then drops the stored user id and name. The skip-timeline flag is
        // kept.
        LoginManager.getInstance().logOut();

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CURRENT_USER_ID);
        editor.remove(CURRENT_USER_NAME);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        return AccessToken.getCurrentAccessToken().getToken();

    }

    public static void setCurrentUser(Context context, String userId, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_USER_ID, userId);
        editor.putString(CURRENT_USER_NAME, name);
        editor.apply();
    }

    public static String getCurrentUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Null until setCurrentUser has run, and again after clearData.
        return prefs.getString(CURRENT_USER_ID, null);
    }

    public static String getCurrentUserName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(CURRENT_USER_NAME, null);
    }

    public static boolean isSkipTimeLine(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false when unset; hasSkipTimeLineOption tells an unset flag from a stored
        // false.
        return prefs.getBoolean(SKIP_TIMELINE, false);
    }

    public static void setSkipTimeLine(Context context, boolean skip) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SKIP_TIMELINE, skip).apply();
    }

    public static boolean hasSkipTimeLineOption(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.contains(SKIP_TIMELINE);
    }

    public static void showAskSkipTimeLineDialog(Context context, DialogInterface.OnClickListener clickListener) {
        AlertDialog dialog = new AlertDialog(context);
        dialog.setMessage(R.string.skip_share_title);
        // OK stores skip as false and Cancel stores true. Each then forwards the same dialog and
        // button value to clickListener, so after either choice hasSkipTimeLineOption returns
        // true.
        dialog.setPositiveButton(R.string.dialog_okButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSkipTimeLine(context, false);
                clickListener.onClick(dialog, which);
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancelButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSkipTimeLine(context, true);
                clickListener.onClick(dialog, which);
            }
        });
        dialog.show();
    }
}
