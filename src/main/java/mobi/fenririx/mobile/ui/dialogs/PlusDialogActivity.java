/*
 * Shows a single Google +1 prompt for the app's store page and keeps a Google API client with the
 * Plus API connected while the activity is started. onCreate builds the client and calls
 * showDialog(0); onStart connects and onStop disconnects. A connection failure that offers a
 * resolution launches it with request code 0. mIntentInProgress stops a second resolution from
 * starting until onActivityResult clears the flag and reconnects. Dismissing the dialog, by a +1
 * click or otherwise, raises the plus threshold in shared preferences and finishes the activity.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

@SuppressWarnings("deprecation")
public class PlusDialogActivity extends BcamDefaultActivity {
	/**
	 * True from the moment a resolution intent is sent until its result comes back with request
	 * code 0.
	 */
	private boolean mIntentInProgress;
	private GoogleApiClient googleApiClient;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
	        mIntentInProgress = false;
	        // Connects only if no connection attempt is already under way.
	        if (!googleApiClient.isConnecting()) {
	        	googleApiClient.connect();
	        }
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    	googleApiClient.connect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		googleApiClient.disconnect();
		googleApiClient.unregisterConnectionCallbacks(connectionCallbacks);
		googleApiClient.unregisterConnectionFailedListener(onConnectionFailedListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		useRoundedCorners = false;
		super.onCreate(savedInstanceState);
    	// Both listeners are passed to the builder, so failures reach onConnectionFailedListener
    	// from the first connect in onStart.
    	googleApiClient = new GoogleApiClient.Builder(
                getApplicationContext(), this.connectionCallbacks, onConnectionFailedListener )
                .addApi(Plus.API)
                .build();		
		showDialog(0);		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Every id, including the 0 passed from onCreate, produces the same +1 dialog.
		default:
            result = new PlusDialog(this);
            result.setOnDismissListener(onDismissListener);;
            break;
		}
		return result;
	}
	
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
            // Example: with no stored value, the plus threshold goes from the default 5 to 5 + 7 =
            // 12 pictures.
            setLater(PlusDialogActivity.this);
			finish();
		}
	};

	private static class PlusDialog extends Dialog {

		private PlusOneButton mPlusOneButton;

		private final int REQUEST_CODE_PLUS_ONE = 10;

		private PlusOneButton.OnPlusOneClickListener clickListener = new PlusOneButton.OnPlusOneClickListener() {
			
			@Override
			public void onPlusOneClick(Intent intent) {
		        // A null intent leaves nothing to launch, so the click is ignored and the dialog
		        // stays open. Otherwise the prompt is marked shown and the +1 activity starts
		        // through the parent activity, because a Dialog has no startActivityForResult. Its
		        // result returns with code 10, which onActivityResult does not act on, and dismiss
		        // then fires the activity's dismiss listener.
		        if (intent != null) {
		        	setShown(getContext());
					Log.d("Plus clicked: " + intent.toString());
					FlurryAgent.logEvent("Plus one click");
		        	parentActivity.startActivityForResult(intent, REQUEST_CODE_PLUS_ONE);
		        	dismiss();
		        }				
			}
		};

		private String URL = "https://play.google.com/store/apps/details?id=mobi.fenririx.mobile";
		private Activity parentActivity;
		
		public PlusDialog(Activity parentActivity) {
				super (parentActivity, R.style.RateDialog);
				// The store URL starts with a fixed package id and is rebuilt from the running
				// app's package name whenever that name is non-null.
				String packageName = parentActivity.getApplicationContext().getPackageName();
				if (packageName != null) {
					URL = "https://play.google.com/store/apps/details?id=" + packageName;			
				}
				this.parentActivity = parentActivity;
				this.setCanceledOnTouchOutside(true);		
			}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			View content = getLayoutInflater().inflate(R.layout.plus_dialog_content, null);
			((TextView)content.findViewById(R.id.hint)).setText(Html.fromHtml(getContext().getString(R.string.gplus_hint)));
			mPlusOneButton = (PlusOneButton)content.findViewById(R.id.plus_one_button);  
			// Initialized with the store URL, so the +1 targets that page and clicks go to
			// clickListener.
			mPlusOneButton.initialize(URL, clickListener);
			setContentView(content);
		}
		
    }
	
	private static void setLater(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int plusPicCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_PLUS, RateUtils.DEFAULT_IMAGES_PLUS);
		sp.edit().putInt(RateUtils.KEY_IMAGES_TO_SHOW_PLUS, plusPicCount + RateUtils.IMAGES_SKIPED).apply();
	}

	/**
	 * Once this flag is true, RateUtils.rate no longer offers the plus prompt.
	 */
	private static void setShown(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(RateUtils.KEY_IS_PLUS_SHOWN, true);
		editor.apply();
	}

    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
            // While a resolution is pending, further failures are ignored. A failure with no
            // resolution is also ignored, and the client stays disconnected.
            if (!mIntentInProgress) {                    
                // Start the resolution; the result arrives in onActivityResult
                if (result.hasResolution()) {
                    try {
                        mIntentInProgress = true;
                        // Request code 0 matches the check in onActivityResult, which clears the
                        // flag and reconnects after the user finishes the resolution.
                        startIntentSenderForResult(result.getResolution().getIntentSender(), 0, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        // The intent was canceled before it was sent.  Return to the default
                        // state and attempt to connect to get an updated ConnectionResult.
                        mIntentInProgress = false;
                        googleApiClient.connect();
                    }
                }
            }
		}
	};

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() { 	
		@Override
		public void onConnectionSuspended(int cause) {
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
			//do nothing
		}
	};
}
