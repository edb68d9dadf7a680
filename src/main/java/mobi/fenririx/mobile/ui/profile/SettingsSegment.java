/*
 * Builds the settings page, which holds toggles for three camera preferences, Facebook and
 * Instagram login buttons, and links to sent links, a plus dialog and the store listing. Every
 * block that gets a listener is routed through onClick, which dispatches by view id. Each toggle
 * flips a boolean in the default shared preferences and then redraws its check box from the stored
 * value, so the view keeps no copy of its own. Login buttons show a selected state while logged
 * in; they are refreshed on resume, on page selection and after a logout.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.conversation.SentLinksActivity;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.PlusDialogActivity;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;
import mobi.fenririx.mobile.ui.social.instagram.InstagramAuthWebActivity;

public class SettingsSegment extends UiSegment implements View.OnClickListener, TabCompatiblePage {

    /**
     * Both fields are set in onCreateView, so the click handlers and updateLogInState depend on
     * the view having been created first.
     */
    private Instagram instagram;
    private Auth auth;

    /**
     * Both buttons are null until the view is inflated; updateLogInState uses the Facebook one as
     * the sign that both lookups have run.
     */
    private View facebookLogoutButton;
    private View instagramLogoutButton;

    @Override
    protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
        auth = AppImpl.from(getActivity()).auth();
        instagram = Instagram.instance(context);

        // Inflated without a parent, so layout params on the root of settings_layout are not
        // resolved against container.
        View v = layoutInflater.inflate(R.layout.settings_layout, null);

        setClickListeners(v);
        setVersionText(context, v);

        facebookLogoutButton = v.findViewById(R.id.facebook_logout);
        instagramLogoutButton = v.findViewById(R.id.instagram_logout);

        return v;
    }

    private void setClickListeners(View v) {
        v.findViewById(R.id.block_links).setOnClickListener(this);
        v.findViewById(R.id.block_camera).setOnClickListener(this);
        v.findViewById(R.id.block_facebook).setOnClickListener(this);
        v.findViewById(R.id.block_instagram).setOnClickListener(this);
        v.findViewById(R.id.block_rate_us).setOnClickListener(this);
        v.findViewById(R.id.block_plus).setOnClickListener(this);
        v.findViewById(R.id.block_camera_roll).setOnClickListener(this);
        v.findViewById(R.id.block_camera_blur).setOnClickListener(this);
    }

    /**
     * Shows the installed package's versionName; if the package lookup fails, the text is left as
     * the layout set it.
     */
    private void setVersionText(Context context, View v) {
        try {
            ((TextView) v.findViewById(R.id.version)).setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Each check box is drawn from its stored preference every time the view is created, so
        // changes made elsewhere show up.
        updateCameraCheckBox();
        updateCameraBlurCheckBox();
        updateCameraRollCheckBox();
    }

    private void updateCameraCheckBox() {
        ImageView cb = (ImageView) getView().findViewById(R.id.camera_checkBox);
        cb.setSelected(getStartCameraOption());
    }

    private void updateCameraRollCheckBox() {
        ImageView cb = (ImageView) getView().findViewById(R.id.camera_roll_checkBox);
        cb.setSelected(getSaveToCameraRollOption());
    }

    private void updateCameraBlurCheckBox() {
        ImageView cb = (ImageView) getView().findViewById(R.id.camera_blur_checkBox);
        cb.setSelected(getCameraBlurOption());
    }

    /**
     * Defaults differ per key: roll is off, blur is on and camera_start is on. Each switch method
     * must read with the same default as its getter, or the first tap would flip a value other
     * than the one shown.
     */
    private boolean getSaveToCameraRollOption() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("roll", false);
    }

    private boolean getCameraBlurOption() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("blur", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads auth afresh from the app so that a Facebook login finished elsewhere shows when
        // the page returns.
        updateLogInState(AppImpl.from(getActivity()).auth());
    }

    /**
     * Only the cancel button is set here; each caller adds its own logout action as the positive
     * button.
     */
    private AlertDialog createLogoutDialog() {
        AlertDialog dialog = new AlertDialog(getActivity());
        dialog.setMessage(R.string.confirmLogout_dialogMessage);
        dialog.setNegativeButton(R.string.dialog_cancelButton, null);
        return dialog;
    }

    /**
     * A selected button stands for logged in. Nothing happens before the view exists, because
     * facebookLogoutButton is still null then.
     */
    private void updateLogInState(Auth auth) {
        if (facebookLogoutButton != null) {
            if (auth.hasAuthData(Auth.LoginType.FACEBOOK)) {
                facebookLogoutButton.setSelected(true);
            } else {
                facebookLogoutButton.setSelected(false);

            }
            if (instagram.isLoggedIn()) {
                instagramLogoutButton.setSelected(true);
            } else {
                instagramLogoutButton.setSelected(false);

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids that are not listed here fall through every branch and are ignored.
        int id = v.getId();
        if (id == R.id.block_camera) {
            cameraClicked();
        } else if (id == R.id.block_facebook) {
            fbClicked();
        } else if (id == R.id.block_instagram) {
            instagramClicked();
        } else if (id == R.id.block_rate_us) {
            rateUsClicked();
        } else if (id == R.id.block_plus) {
            plusOneClicked();
        } else if (id == R.id.block_links) {
            linksClicked();
        } else if (id == R.id.block_camera_roll) {
            saveToRollClicked();
        } else if (id == R.id.block_camera_blur) {
            cameraBlurClicked();
        }
    }

    private void cameraBlurClicked() {
        switchCameraBlurOption();
        updateCameraBlurCheckBox();
    }

    private void switchCameraBlurOption() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean option = defaultSharedPreferences.getBoolean("blur", true);
        // Example: with no stored value the read gives true, so the first tap stores false and the
        // box turns unselected.
        defaultSharedPreferences.edit().putBoolean("blur", !option).apply();
    }

    private void saveToRollClicked() {
        switchSaveToCameraRollOption();
        updateCameraRollCheckBox();
    }

    private void switchSaveToCameraRollOption() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean saveToRoll = defaultSharedPreferences.getBoolean("roll", false);

        defaultSharedPreferences.edit().putBoolean("roll", !saveToRoll).apply();
    }

    private void linksClicked() {
        Intent i = new Intent(getActivity(), SentLinksActivity.class);
        Activities.startActivity(getActivity(), i);
    }

    private void cameraClicked() {
        switchStartCameraOption();
        updateCameraCheckBox();
    }


    private void plusOneClicked() {
        Intent runDialogIntent = new Intent(getActivity(), PlusDialogActivity.class);
        getActivity().startActivity(runDialogIntent);
    }

    private void rateUsClicked() {
        // Opens the store page for this app's own package; if no app can handle the market link,
        // the tap opens nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
        // The flag is written whether or not the store page opened.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("rate_dialog_shown", true);
        editor.apply();
    }

    private void instagramClicked() {
        // When logged in, a confirmed logout clears Instagram and redraws the buttons. Otherwise
        // the auth web screen opens with request code 2000, and its result goes to the host
        // activity rather than to this segment.
        if (instagram.isLoggedIn()) {
            final AlertDialog dialog = createLogoutDialog();
            dialog.setPositiveButton(R.string.dialog_logOutButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instagram.logout();
                    updateLogInState(AppImpl.from(getActivity()).auth());
                }
            });
            dialog.show();
        } else {
            Intent intent = new Intent(getActivity(), InstagramAuthWebActivity.class);
            getActivity().startActivityForResult(intent, 2000);
            // Must follow the start call to set the slide-in animation for that transition.
            getActivity().overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
        }
    }

    private void fbClicked() {
        // When not logged in, the Facebook login dialog opens. On success the token and its expiry
        // in milliseconds go to auth tagged SettingsActivity. Cancel and error leave the state as
        // it was.
        if (!auth.hasAuthData(Auth.LoginType.FACEBOOK)) {

            FacebookUtils.showLoginDialog(getActivity(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken token = loginResult.getAccessToken();
                    auth.facebookLogIn(token.getToken(),
                            token.getExpires().getTime(), "SettingsActivity");
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException e) {

                }
            });
        } else {
            final AlertDialog dialog = createLogoutDialog();
            dialog.setPositiveButton(R.string.dialog_logOutButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both the Facebook SDK data and the app's stored Facebook auth are cleared
                    // before the button is redrawn.
                    FacebookUtils.clearData(getActivity());
                    auth.clearAuthData(Auth.LoginType.FACEBOOK);
                    updateLogInState(auth);
                }
            });
            dialog.show();
        }
    }

    private boolean getStartCameraOption() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same default as MainActivity, which opens the camera page unless the user turned it off.
        return defaultSharedPreferences.getBoolean("camera_start", true);
    }

    private void switchStartCameraOption() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This must use the same default as getStartCameraOption so the first toggle flips the
        // shown state.
        boolean startCamera = defaultSharedPreferences.getBoolean("camera_start", true);
        defaultSharedPreferences.edit().putBoolean("camera_start", !startCamera).apply();
    }

    /**
     * These tab hooks have no effect on this page: scroll listeners and top padding are dropped.
     */
    @Override
    public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
    }

    @Override
    public void setContentTopPadding(float paddingDips) {
    }

    @Override
    public void onPageSelected() {
        // Refreshes the login buttons each time the tab is shown, since a login can change while
        // another page is visible.
        updateLogInState(auth);
    }
}
