/*
 * Shows one rate or invite dialog for a caller, picked by the "dialogId" int extra, and finishes
 * as soon as that dialog goes away. onCreate passes the id to showDialog, and the framework then
 * calls onCreateDialog to build the dialog. Every dialog built there gets the shared dismiss
 * listener. That listener first postpones the matching prompt in default shared preferences
 * through setLater, then finishes the activity. The dialogId field carries the id from onCreate to
 * that later dismiss callback.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteSecondDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteUtils;

public class DialogProxyActivity extends BcamDefaultActivity {
	private int dialogId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so it is already in place while the base class sets
		// itself up.
		useRoundedCorners = false;
		super.onCreate(savedInstanceState);
		// A missing extra falls back to 3, the rate dialog.
		dialogId = getIntent().getIntExtra("dialogId", 3);
		showDialog(dialogId);		
	}
	
	private void setLater(Context context) {
		// Pushes the dismissed prompt's show threshold out by IMAGES_SKIPED pictures. With nothing
		// stored for the rate prompt, its default of 3 becomes 3 + 7 = 10. Ids other than 3 and 7
		// leave preferences untouched.
		switch (dialogId) {
		case 7:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			int picCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_INVITE, RateUtils.DEFAULT_IMAGES_INVITE);
			sp.edit().putInt(RateUtils.KEY_IMAGES_TO_SHOW_INVITE, picCount + RateUtils.IMAGES_SKIPED).apply();
			break;
		case 3:
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			picCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_RATE, RateUtils.DEFAULT_IMAGES_RATE);
			sp.edit().putInt(RateUtils.KEY_IMAGES_TO_SHOW_RATE, picCount + RateUtils.IMAGES_SKIPED).apply();
			break;
		default:
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 3:
            result = new RateDialog(this);
            result.setOnDismissListener(onDismissListener);;
            break;
		case 7:
			result = new InviteDialog(this);
			result.setOnDismissListener(onDismissListener);;
			break;
		case RateUtils.DIALOG_INVITE_1:
			// The invite intent carries the signed-in user's id, formatted as a decimal string.
			result = new InviteFirstDialog(this, InviteUtils.createInviteIntent(this, Long.toString(AppImpl.from(this).auth().getUserId())));
			((InviteFirstDialog)result).setFlurryEventName("Invite Ok Pressed");
			result.setOnDismissListener(onDismissListener);;
			break;
		case RateUtils.DIALOG_INVITE_2:
			result = new InviteSecondDialog(this, InviteUtils.createInviteIntent(this, Long.toString(AppImpl.from(this).auth().getUserId())));
			((InviteSecondDialog)result).setFlurryEventName("Invite Ok Pressed");
			result.setOnDismissListener(onDismissListener);;
			break;
		// An unknown id yields no dialog.
		default:
		    result = null;
		    break;
		}
		return result;
	}
	
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal of the dialog, so the threshold is raised even when the user
            // acted on the prompt.
            setLater(DialogProxyActivity.this);
			finish();
		}
	};

	/**
	 * The accept listener sits in the negative slot with the "rate" label, and the decline
	 * listener sits in the positive slot with the "no" label. The labels, not the slot names,
	 * match the actions.
	 */
	private static class RateDialog extends AlertBigYesDialog {

        public RateDialog(Context context) {
				super (context, R.style.RateDialog);
				setContent(R.layout.rate_dialog_content);
				setNegativeButton(R.string.rateDialog_rate, onRateAccepted);
				setPositiveButton(R.string.rateDialog_no, onRateDeclined);
			}

            private final OnClickListener onRateAccepted = new DialogInterface.OnClickListener() {
             
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the app's own store page through a market URI built from the package
                    // name. A device with no handler is tolerated, and the shown flag is set
                    // either way, so RateUtils.rate skips the rate branch from then on.
                    FlurryAgent.logEvent("Rate pressed");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getApplicationContext().getPackageName()));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device can open store links.
                    }
                    setShown(getContext());
                }
            };

            /**
             * Declining writes nothing here; only the threshold increase from the dismiss path
             * applies.
             */
            private final OnClickListener onRateDeclined = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
    		private static void setShown(Context context) {
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    			editor.putBoolean(RateUtils.KEY_IS_RATE_SHOWN, true);
    			editor.apply();
    		}

        }

}
