/*
 * Lists the installed activities that handle a given send intent, keeping only those whose package
 * is on a fixed sorted whitelist, and launches the tapped one with a copy of that intent. Facebook
 * packages go instead to a Facebook app-invite dialog, with a login step first when there is no
 * access token. A row whose item is null starts DialogProxyActivity with the second invite dialog
 * id. Each tap may log the package to Flurry, and then the dialog is dismissed.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.DialogProxyActivity;
import mobi.fenririx.mobile.ui.dialogs.RateUtils;

public class InviteFirstDialog extends Dialog {

    /**
     * InviteSecondDialog reuses this same array object as its block list.
     */
    public static final String[] greenPackages = {
            "com.icq.mobile.client",
            "com.whatsapp",
            "com.facebook.katana",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.skype.raider",
            "com.android.mms",
            "com.google.android.gm",
    };

    static {
        // Arrays.binarySearch gives undefined results on unsorted input, so the array is sorted
        // once when the class is initialised. Any read of greenPackages, including the one in
        // InviteSecondDialog, runs this block first.
        Arrays.sort(greenPackages);
    }

    private final Intent sendIntent;
    private String flurryEventName;
    /**
     * Kept as an Activity because the Facebook login and AppInviteDialog calls are given this
     * object.
     */
    private Activity context;

    private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ResolveInfo resolveInfo = (ResolveInfo) adapterView.getItemAtPosition(i);
            // If the item at the tapped position is null, no app is launched and the second invite
            // dialog is opened through the proxy activity.
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Any package that starts with com.facebook skips the plain send intent, for
                // example com.facebook.katana.
                if (packageName.startsWith("com.facebook")) {
                    showFacebookInviteDialog();
                } else {
                    // Copying leaves sendIntent without a component, so later taps still start
                    // from the generic intent.
                    Intent intent = new Intent(sendIntent);
                    intent.setClassName(packageName, resolveInfo.activityInfo.name);
                    getContext().startActivity(intent);
                }
                if (flurryEventName != null) {
                    Log.toFlurry(flurryEventName, "package", packageName);
                }
            } else {
                Intent intent = new Intent(getContext(), DialogProxyActivity.class);
                intent.putExtra("dialogId", RateUtils.DIALOG_INVITE_2);
                getContext().startActivity(intent);
            }
            // The dialog is dismissed on every path, so the Facebook login callback may run after
            // it is gone.
            dismiss();
        }
    };

    public InviteFirstDialog(Activity context, Intent sendIntent) {
        super(context, R.style.RateDialog);
        this.context = context;
        this.sendIntent = sendIntent;

        setCanceledOnTouchOutside(true);
    }

    public void setFlurryEventName(String flurryEventName) {
        this.flurryEventName = flurryEventName;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window itself is transparent, so only the list's bg_dialog background is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setCacheColorHint(0);
        list.setDivider(getContext().getResources().getDrawable(R.drawable.separator_gray));
        list.setSelector(android.R.color.transparent);
        list.setBackgroundResource(R.drawable.bg_dialog);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The width is 294 and the height wraps the content. The margins, 20 at top and bottom and
        // 6 at the sides, go through Ui.toPixels in the same way as the width.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Ui.toPixels(getContext(), 294), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Ui.toPixels(getContext(), 20);
        layoutParams.bottomMargin = Ui.toPixels(getContext(), 20);
        layoutParams.leftMargin = Ui.toPixels(getContext(), 6);
        layoutParams.rightMargin = Ui.toPixels(getContext(), 6);
        setContentView(list, layoutParams);

        final PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(sendIntent, 0);

        // show only apps in allowed packages list, remove all other packages
        final Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            // A negative index means the package is not on the list. For example, com.android.mms
            // is found and kept, while a package that is not listed is removed through the
            // iterator, which avoids concurrent modification.
            if (Arrays.binarySearch(greenPackages, resolveInfo.activityInfo.packageName) < 0) {
                iterator.remove();
            }
        }

        InviteAppsAdapter adapter = new InviteAppsAdapter(getContext(), resolveInfos);
        // This flag is the counterpart of the null-item branch in the click listener.
        adapter.setMoreAppsButton(true);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onListItemClickListener);
    }

    private void showFacebookInviteDialog() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a current token the user logs in first. Cancel and error end silently and show
        // no invite.
        if (token == null) {
            FacebookUtils.showLoginDialog(context, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    showFacebookInvite();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });
        } else {
            showFacebookInvite();
        }
    }

    private void showFacebookInvite() {
        Bundle params = new Bundle();

        AppInviteDialog requestsDialog = new AppInviteDialog(context);
        // The content carries a fixed store link and a preview image, and show presents it in the
        // Facebook invite UI.
        AppInviteContent appInviteContent = new AppInviteContent.Builder()
                .setApplinkUrl("https://play.google.com/store/apps/details?id=mobi.fenririx.mobile")
                .setPreviewImageUrl("https://lh3.ggpht.com/RQLzvZ5udt2_gqQ1qX4WnGFKLfRKTC3RCQcFMxxsjX5GFe86QHwiIp3MYd7FeMeWxA=w300-rw")
                .build();
        requestsDialog.show(appInviteContent);
    }



}
