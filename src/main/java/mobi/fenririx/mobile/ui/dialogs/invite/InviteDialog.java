/*
 * Shows a rate-styled prompt that invites the user to share the app. Accepting records in the
 * default shared preferences that the prompt was shown, then starts DialogProxyActivity with the
 * first invite dialog id. Declining does nothing.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.AlertBigYesDialog;
import mobi.fenririx.mobile.ui.dialogs.DialogProxyActivity;
import mobi.fenririx.mobile.ui.dialogs.RateUtils;

public class InviteDialog extends AlertBigYesDialog {

    private Activity activity;

    /**
     * Declining leaves the shown flag unset, so the flag is only set when the invite is accepted.
     */
    private final OnClickListener onCancel = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    private final OnClickListener onOk = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The flag is written before the proxy activity is started.
            setShown(activity);
            Intent i = new Intent(activity, DialogProxyActivity.class);
            i.putExtra("dialogId", RateUtils.DIALOG_INVITE_1);
            activity.startActivity(i);
        }
    };

    public InviteDialog(final Activity activity) {
        super(activity, R.style.RateDialog);

        this.activity = activity;

        setContent(R.layout.invite_dialog_content);

        // The invite_intro_ok label with the accept handler goes in the negative slot, and the
        // decline label goes in the positive slot.
        setNegativeButton(R.string.invite_intro_ok, onOk);
        setPositiveButton(R.string.rateDialog_no, onCancel);
    }

    private static void setShown(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("invite_dialog_shown", true);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
