package mobi.fenririx.mobile.ui.dialogs.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: installs an app on the test device with one activity taking the given intents. */
public final class ShareApps {
	private ShareApps() {
	}

	/** Each type is "action mime", e.g. "android.intent.action.SEND image/*". */
	public static ComponentName install(String pkg, String activity, String... types) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ShadowPackageManager spm = shadowOf(pm);
		ComponentName c = new ComponentName(pkg, activity);
		spm.addActivityIfNotPresent(c);
		for (String type : types) {
			// Splits on the single space: parts[0] is the action and parts[1] the MIME type. A
			// type with no space throws ArrayIndexOutOfBoundsException.
			String[] parts = type.split(" ");
			IntentFilter f = new IntentFilter(parts[0]);
			// Without the default category an implicit intent does not resolve to this activity.
			f.addCategory(Intent.CATEGORY_DEFAULT);
			f.addDataType(parts[1]);
			spm.addIntentFilterForActivity(c, f);
		}
		return c;
	}
}
