package mobi.fenririx.mobile.model.auth;

import android.app.Dialog;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.R;

/**
 * Test helper for the login tests: drops the app's singletons (the shared reset now covers the
 * Instagram and Odnoklassniki ones too), and presses an AlertDialog's positive button.
 */
public final class AuthTestSupport {
	private AuthTestSupport() {
	}

	public static void resetSocialSingletons() throws ReflectiveOperationException {
		AppSingletons.reset();
	}

	public static void clickPositive(Dialog dialog) {
		// A dialog without a positive_button view throws NullPointerException here.
		dialog.findViewById(R.id.positive_button).performClick();
	}
}
