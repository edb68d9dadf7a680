/*
 * Checks how BannerUtils picks which registered banner to show and when, by adding two banners,
 * one of them for an installed package, and then replaying launches. The banner list and the
 * shownInThisLaunch flag are static, so they are reset through reflection. Time limits are tested
 * by writing timestamps into the default SharedPreferences under banner_any and banner_ followed
 * by the package name.
 */
package mobi.fenririx.mobile.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.share.ShareApps;

/** Banners for other apps: one per launch, a day apart, a week for the same one, never for an installed app. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Milliseconds in one day, 86,400,000, in the same unit as System.currentTimeMillis.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void setUp() throws ReflectiveOperationException {
		AppSingletons.reset();
		List<Banner> banners = ReflectionHelpers.getStaticField(BannerUtils.class, "banners");
		// Empties the static banner list, so only the banners added by this test are candidates.
		banners.clear();
	}

	@Test
	public void showsOneBannerForAnAppNotInstalledAndWaitsBeforeTheNext() throws Exception {
		// The first banner's package is installed, so getBannerToShow has to skip it and return
		// the second one.
		ShareApps.install("org.example.installed", "org.example.installed.Main");
		BannerUtils.addBanner(R.layout.rate_dialog_content, "org.example.installed", "market://details?id=org.example.installed");
		BannerUtils.addBanner(R.layout.rate_dialog_content, "org.example.game", "market://details?id=org.example.game");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Banner banner = BannerUtils.getBannerToShow(a);
		assertEquals("org.example.game", banner.packageName);

		final int[] clicks = new int[1];
		BannerUtils.showBanner(a, (dialog, which) -> clicks[0]++, banner);
		Dialog d = ShadowDialog.getLatestDialog();
		((ViewGroup) d.findViewById(R.id.dialogContent)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=org.example.game", shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals(1, clicks[0]);
		assertFalse(d.isShowing());
		// Once one banner has been shown in this launch, no second one is offered.
		assertNull(BannerUtils.getBannerToShow(a));

		// Next launches: not within a day of any banner, nor within a week of this one.
		ReflectionHelpers.setStaticField(BannerUtils.class, "shownInThisLaunch", false);
		assertNull(BannerUtils.getBannerToShow(a));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Backdating banner_any by two days clears the one-day gap, but the per-package key, still
		// recent, keeps blocking.
		prefs.edit().putLong("banner_any", System.currentTimeMillis() - 2 * DAY).commit();
		assertNull(BannerUtils.getBannerToShow(a));
		// Backdating the package key by eight days clears the week as well, and the same Banner
		// instance is returned.
		prefs.edit().putLong("banner_org.example.game", System.currentTimeMillis() - 8 * DAY).commit();
		assertSame(banner, BannerUtils.getBannerToShow(a));
	}
}
