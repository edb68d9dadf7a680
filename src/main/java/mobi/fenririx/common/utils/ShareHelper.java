/*
 * Ranks share-target activities by how often and how recently they were picked. Each pick is
 * appended to a history string in default SharedPreferences as "package/activity;". Counts, last
 * positions, labels and icons are cached per activity key on one shared instance. ensureHits fills
 * these caches, and sort then orders the list with this object as Comparator: most used first,
 * then most recent, then by label.
 */
package mobi.fenririx.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShareHelper implements Comparator<ResolveInfo>{
	private static ShareHelper instance = new ShareHelper();

	public static final char HISTORY_ACTIVITY_DELIMITER = '/';
	public static final char HISTORY_ITEMS_DELIMITER = ';';
	public static final String KEY_SHARE_HISTORY = "share_history";

	/**
	 * Caches how many times each key occurs in historyString; an entry is dropped when that key is
	 * saved again.
	 */
	private HashMap<String, Integer> hitCounts = new HashMap<String, Integer>();
	/**
	 * Caches the last index of each key in historyString; a higher index means a more recent pick.
	 */
	private HashMap<String, Integer> lastHits = new HashMap<String, Integer>();
	private HashMap<String, String> labels = new HashMap<String, String>();
	/**
	 * Weak references let icons be reclaimed, and loadIcon reloads any that were cleared.
	 */
	private HashMap<String, WeakReference<Drawable>> icons = new HashMap<String, WeakReference<Drawable>>();

	/**
	 * Holds a lazily loaded copy of the stored history; it stays null until ensureHistory or
	 * saveToHistory runs.
	 */
	private String historyString;
	
	private ShareHelper(){
	}

	public synchronized static ShareHelper getInstance() {
		return instance;
	}

	public static int countMatches(final String str, final String sub){
		if(!TextUtils.isEmpty(str) && !TextUtils.isEmpty(sub)){
			int count = 0;
			int idx = 0;

			// Counts non-overlapping matches because the search resumes after each hit, so
			// "a;a;a;" with "a;" gives 3.
			while ((idx = str.indexOf(sub, idx)) != -1) {
				count++;
				idx += sub.length();
			}
			return count;
		} else{
			return 0;
		}
	}

	private String infoToString(final ResolveInfo resolveInfo) {
		final String packageName = resolveInfo.activityInfo.packageName;
		final String packageClassName = resolveInfo.activityInfo.name;
		return packageName + HISTORY_ACTIVITY_DELIMITER + packageClassName;
	}

	public void saveToHistory(final Context context, final ResolveInfo resolveInfo){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String oldHistoryString = sharedPreferences.getString(KEY_SHARE_HISTORY, "");
		historyString = oldHistoryString + infoToString(resolveInfo) + HISTORY_ITEMS_DELIMITER;
		// Only this key's cached count and index are dropped. Appending at the end leaves earlier
		// positions in the string unchanged.
		hitCounts.remove(infoToString(resolveInfo));
		lastHits.remove(infoToString(resolveInfo));
		// apply writes asynchronously, while historyString already holds the new value.
		sharedPreferences.edit().putString(KEY_SHARE_HISTORY, historyString).apply();
	}

	private String getHistoryString(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHARE_HISTORY, "");
	}

	private int getShareCount(final String history, final ResolveInfo resolveInfo) {
		return countMatches(history, infoToString(resolveInfo));
	}

	private int getLastIndex(final String history, final ResolveInfo resolveInfo) {
		return history.lastIndexOf(infoToString(resolveInfo));
	}

	public String loadLabel(final ResolveInfo info, final PackageManager packageManager){
		String result = labels.get(infoToString(info));
		if(result == null){
			result = info.loadLabel(packageManager).toString();
			labels.put(infoToString(info), result);
		}
		return result;
	}

	public int getShareCount(final Context context, final ResolveInfo info){
		int result;
		ensureHistory(context);
		if(hitCounts.containsKey(infoToString(info))){
			result = hitCounts.get(infoToString(info));
		} else{
			// On the first request the value comes from a substring count over the history; for
			// example, "p/A;q/B;p/A;" gives 2 for p/A.
			result = getShareCount(historyString, info);
			hitCounts.put(infoToString(info), result);
		}
		return result;
	}

	private void ensureHistory(final Context context) {
		if(historyString == null){
			historyString = ShareHelper.getInstance().getHistoryString(context);
		}
	}

	public int getLastIndex(final Context context, final ResolveInfo info){
		int result;
		ensureHistory(context);
		if(lastHits.containsKey(infoToString(info))){
			result = lastHits.get(infoToString(info));
		} else{
			// Returns -1 when the activity never appears, which ranks it below any used entry when
			// counts are equal.
			result = getLastIndex(historyString, info);
			lastHits.put(infoToString(info), result);
		}
		return result;
	}

	public Drawable loadIcon(final ResolveInfo resolveInfo, final PackageManager packageManager) {
		Drawable result = null;
		if (icons.containsKey(infoToString(resolveInfo))) {
			WeakReference<Drawable> drawableWeakReference = icons.get(infoToString(resolveInfo));
			result = drawableWeakReference.get();
			// A cleared reference is removed here, and a freshly loaded icon replaces it below.
			if (result == null) {
				icons.remove(infoToString(resolveInfo));
			}
		}
		if (result == null) {
			result = resolveInfo.loadIcon(packageManager);
			icons.put(infoToString(resolveInfo), new WeakReference<Drawable>(result));
		}
		return result;
	}

	public void sort(final Context context, final List<ResolveInfo> resolveInfos){
		// compare unboxes cached counts, indices and labels, so every item must be cached before
		// sorting.
		ensureHits(context, resolveInfos);
		Collections.sort(resolveInfos, this);
	}

	public synchronized void ensureHits(Context context, List<ResolveInfo> resolveInfos){
		ensureHistory(context);
		PackageManager packageManager = context.getPackageManager();
		for (ResolveInfo info : resolveInfos) {
			loadLabel(info, packageManager);
			getLastIndex(context, info);
			getShareCount(context, info);
		}
	}

	@Override
	public int compare(final ResolveInfo lhs, final ResolveInfo rhs) {
		final String lhsStr = infoToString(lhs);
		final String rhsStr = infoToString(rhs);
		int result = compareByHistory(lhsStr, rhsStr);
		if(result == 0){
			String lLabel = labels.get(lhsStr);
			String rLabel = labels.get(rhsStr);
			// When the history is equal, order falls back to alphabetical label order.
			result = lLabel.compareTo(rLabel);
		}
		return result;
	}

	private int compareByHistory(String lhs, String rhs) {
		int result = 1;
		final Integer lCount = hitCounts.get(lhs);
		final Integer rCount = hitCounts.get(rhs);
		if(!lCount.equals(rCount)){
			// A higher count sorts first: counts 5 against 2 give -1, so the left item comes
			// first.
			result = lCount<rCount ? 1 : -1;
		} else{
			final Integer lIndex = lastHits.get(lhs);
			final Integer rIndex = lastHits.get(rhs);
			// With equal counts the larger last index, meaning the more recent pick, sorts first.
			// Equal indices, such as both -1, return 0.
			result = lIndex<rIndex ? 1 : (lIndex.equals(rIndex) ? 0 : -1);
		}
		return result;
	}

}
