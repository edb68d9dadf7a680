/*
 * Describes one promotional banner (a layout, the package it promotes and a url) and decides
 * whether it may be shown, using timestamps stored in default shared preferences. One key is per
 * package and one is shared by all banners. saveExitBannerTimestamp writes both keys, and
 * canBeShown reads them back.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import mobi.fenririx.common.Utils;

public class Banner {
    public String packageName;
    public String url;
    public int layout;

    public Banner(int layoutId, String packageName, String url) {
        this.layout = layoutId;
        this.packageName = packageName;
        this.url = url;
    }

    public boolean canBeShown(Context context) {
        // All four conditions must hold: no banner of any kind shown within a day, this one not
        // shown within seven days, its package not installed, and a network available.
        return !isShownAnyBannerToday(context) && !isShownThisWeek(context) && !isAppInstalled(context) && Utils.isNetworkAvailable(context);
    }

    private boolean isShownThisWeek(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastBannerShowTime = prefs.getLong("banner_" + packageName, 0);
        long timeDelta = (System.currentTimeMillis() - lastBannerShowTime);
        // Float division gives fractional days. A banner shown 36 hours ago gives 1.5, which
        // passes the one-day check in isShownAnyBannerToday but fails here. A missing key reads as
        // 0, which gives a huge gap and so passes. If the clock goes backwards the gap is
        // negative, which counts as shown recently.
        float days = timeDelta / ((float) 1000 * 60 * 60 * 24);
        return days <= 7;
    }

    private boolean isShownAnyBannerToday(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastBannerShowTime = prefs.getLong("banner_any", 0);
        long timeDelta = (System.currentTimeMillis() - lastBannerShowTime);
        float days = timeDelta / ((float) 1000 * 60 * 60 * 24);
        return days <= 1;
    }

    private boolean isAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // Only the lookup's success matters; an unknown package throws NameNotFoundException,
            // which means the app is not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public void saveExitBannerTimestamp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys get a timestamp, so showing this banner also blocks every other banner for a
        // day; apply saves them in the background.
        editor.putLong("banner_" + packageName, System.currentTimeMillis());
        editor.putLong("banner_any", System.currentTimeMillis());
        editor.apply();
    }
}
