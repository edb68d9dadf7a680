package mobi.fenririx.editork.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import com.android.vending.billing.IInAppBillingService;

import de.greenrobot.event.EventBus;
import mobi.fenririx.common.Exif;
import mobi.fenririx.common.utils.ShareHelper;
import mobi.fenririx.mobile.common.GcmIntentService;
import mobi.fenririx.mobile.db.DbOpenHelper;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.odnoklasniki.Odnoklasniki;
import mobi.fenririx.mobile.ui.dialogs.BannerUtils;

/**
 * Test helper, called from @Before by every test class that starts the app's jobs. The app keeps
 * per-process state in static fields: App's database helper, HTTP client and Auth, the cached
 * phantom id, the Profile, the Instagram and Odnoklassniki token holders, the EventBus and message
 * Dispatcher registrations, ShareHelper's and Exif's caches, the banner shown this launch, the push
 * notifications' picture loader (made with the first App), and the billing stand-in's store listings
 * and owned SKUs (the device's store, not the app, so never reset by a new App). Robolectric builds
 * a new App (with new files and preferences) for every test in the same class loader, so those
 * fields still hold the previous test's App, database rows, activities and caches; this drops
 * them, and the next use builds them again for the current App.
 */
public final class AppSingletons {
	private AppSingletons() {
	}

	public static void reset() throws ReflectiveOperationException {
		// The old helper is closed before its field is dropped, so the previous App's database
		// connection does not stay open.
		DbOpenHelper helper = (DbOpenHelper) field(App.class, "dbOpenHelper").get(null);
		if (helper != null) {
			helper.close();
		}
		for (String name : new String[] {"dbOpenHelper", "httpClient", "auth"}) {
			field(App.class, name).set(null, null);
		}
		field(Auth.class, "sID").set(null, null);
		field(Profile.class, "self").set(null, null);
		field(Instagram.class, "impl").set(null, null);
		field(Odnoklasniki.class, "implementation").set(null, null);
		field(EventBus.class, "defaultInstance").set(null, null);
		field(Class.forName("mobi.fenririx.common.message.Dispatcher"), "mSelf").set(null, null);
		field(Exif.class, "instance").set(null, null);
		// ShareHelper gets a new instance instead of null. setAccessible lets its no-argument
		// constructor run even if that constructor is not public.
		Constructor<ShareHelper> share = ShareHelper.class.getDeclaredConstructor();
		share.setAccessible(true);
		field(ShareHelper.class, "instance").set(null, share.newInstance());
		// Reset to false so the banner can show again in the next test's launch.
		field(BannerUtils.class, "shownInThisLaunch").set(null, false);
		field(GcmIntentService.class, "pictureLoader").set(null, null);
		// Billing state belongs to the device's store, so a new App keeps it; it is cleared here
		// instead.
		IInAppBillingService.reset();
	}

	/**
	 * getDeclaredField sees only fields declared on owner itself. A renamed field throws
	 * NoSuchFieldException and makes reset fail at once.
	 */
	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
