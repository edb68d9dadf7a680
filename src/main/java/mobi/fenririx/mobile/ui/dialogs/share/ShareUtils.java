/*
 * Helpers for sharing a photo: creating a share link through ShareLinkService, passing it to the
 * stock SMS app, checking installed packages, and loading app icons at launcher density. The icon
 * loaders all go through getFullResIcon(Context, Resources, int) and fall back to the system
 * default app icon when resources or an icon id are missing.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import mobi.fenririx.mobile.model.sharelink.ShareLinkService;

public class ShareUtils {
	/**
	 * Starts the service for a new link, then puts the link in sms_body and starts each activity
	 * of com.android.mms that resolves the mms-sms view intent. If none match, nothing opens,
	 * although the link service has already been started.
	 */
	public static void onSmsShare(Context context, Class<?> shareClass, Uri result, int timeout) {
		String photoLink = createLinkForSharing(context, result, timeout);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setType("vnd.android-dir/mms-sms");
	    intent.putExtra("sms_body", photoLink);
	
	    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
	    
	    for (Iterator<ResolveInfo> iterator = activities.iterator(); iterator.hasNext();) {
			final ResolveInfo info = iterator.next();
			if(info.activityInfo.packageName.equalsIgnoreCase("com.android.mms")){
		    	intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		    	context.startActivity(intent);
			}
		}
	}

	/**
	 * A random UUID names the link and is returned inside the link string right after
	 * startService, without waiting for the service. Timer extras are added only for timeout > 0,
	 * so a -1 from an unset timer, or 0, sends just the id and the photo uri.
	 */
	public static String createLinkForSharing(Context context, Uri result, int timeout) {
		Intent i = new Intent(context, ShareLinkService.class);
		String photoId = UUID.randomUUID().toString();
		i.setAction("mobi.fenririx.mobile.SHARE_LINK");
		i.putExtra("link_id", photoId);
		i.putExtra("photo_uri", result);
		if(timeout > 0){
			i.putExtra("title", "");
			i.putExtra("show_time", timeout);
			i.putExtra("device_timestamp", getDeviceTimestamp());
			// A fixed life_time of 864000 (60*60*24*10), independent of show_time.
			i.putExtra("life_time", 60*60*24*10);
		}
		context.startService(i);
		return "http://share.example/i/"+photoId;
	}
	
	private static String getDeviceTimestamp() {
		// Local time with the numeric zone offset produced by the Z pattern, formatted in the
		// default locale.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Get the icon at full resolution for one of the default activities (the system default icon).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Drawable getFullResDefaultActivityIcon(Context context) {
		return getFullResIcon(context, Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
	}

	/**
	 * Get the application icon at full resolution.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Drawable getFullResIcon(Context context, Resources resources, int iconId) {
		Drawable d = null;
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The density the launcher uses for large icons; the drawable is loaded for it on API
			// 15 and later.
			int iconDpi = activityManager.getLauncherLargeIconDensity();
			// Before API 15 the drawable is loaded at the default density.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				d = resources.getDrawableForDensity(iconId, iconDpi);
			} else {
				d = resources.getDrawable(iconId);
			}
		} catch (Resources.NotFoundException e) {}
		// A missing resource, or a null drawable, falls back to the system default app icon.
		if (d == null) {
			d = getFullResDefaultActivityIcon(context);
		}
		return d;
	}

	/**
	 * Get the application icon at full resolution.
	 */
	public static Drawable getFullResIcon(Context context, String packageName, int iconId) {
		Resources resources = null;
		try {
			resources = context.getPackageManager().getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {}
		// An iconId of 0 means there is no icon resource, so the default icon is used.
		if (resources != null && iconId != 0) {
			return getFullResIcon(context, resources, iconId);
		}
		return getFullResDefaultActivityIcon(context);
	}
	
	public static Drawable getFullResIcon(Context context, ResolveInfo resolveInfo) {
		return getFullResIcon(context, resolveInfo.activityInfo);
	}
	
	public static Drawable getFullResIcon(Context context, ActivityInfo activityInfo) {
		Resources resources = null;
		try {
			resources = context.getPackageManager().getResourcesForApplication(activityInfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {}
		if (resources != null) {
			// getIconResource returns the activity's icon or else its application's; 0 means
			// neither has one.
			int iconId = activityInfo.getIconResource();
			if (iconId != 0) {
				return getFullResIcon(context, resources, iconId);
			}
		}
		return getFullResDefaultActivityIcon(context);
	}
	
	/**
	 * Gives the same result as the ResolveInfo overload of getFullResIcon.
	 */
	public static Drawable getAppIcon(Context context, ResolveInfo resolveInfo) {
		return getFullResIcon(context, resolveInfo.activityInfo);
	}

	public static boolean isAppInstalled(Context applicationContext,
			String packageName) {
		boolean result = false;
		try {
			// Only whether the package exists decides the result, since a missing package throws
			// NameNotFoundException; the GET_ACTIVITIES flag does not affect the returned value.
			applicationContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		
		return result;
	}
}
