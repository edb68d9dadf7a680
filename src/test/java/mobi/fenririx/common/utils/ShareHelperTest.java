/*
 * Checks that ShareHelper orders share targets by use count, then by recency, then by label, and
 * that it counts uses per target. Each test resets the app's static state first, so the history
 * starts empty. Targets are bare ResolveInfo objects, and their labels are read back after
 * sorting.
 */
package mobi.fenririx.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.fenririx.editork.common.AppSingletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
	/**
	 * The reset swaps in a new ShareHelper instance, so uses saved by an earlier test never reach
	 * this test's history.
	 */
	@Before
	public void freshApp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}

	/**
	 * The activity name is the package plus ".Share", so each package gives a distinct component.
	 */
	private static ResolveInfo target(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.nonLocalizedLabel = label;
		return info;
	}

	private static List<String> labels(List<ResolveInfo> infos) {
		List<String> result = new ArrayList<>();
		for (ResolveInfo info : infos) {
			result.add(info.nonLocalizedLabel.toString());
		}
		return result;
	}

	@Test
	public void targetsSortByUseThenRecencyThenLabel() {
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo mail = target("test.mail", "Mail");
		ResolveInfo chat = target("test.chat", "Chat");
		ResolveInfo notes = target("test.notes", "Notes");
		ResolveInfo books = target("test.books", "Books");
		ShareHelper helper = ShareHelper.getInstance();
		helper.saveToHistory(context, notes);
		helper.saveToHistory(context, chat);
		helper.saveToHistory(context, mail);
		// Notes is saved a second time, giving it a count of 2. Chat and Mail have 1 each, with
		// Mail the latest, and Books has 0.
		helper.saveToHistory(context, notes);

		List<ResolveInfo> infos = new ArrayList<>(Arrays.asList(books, mail, chat, notes));
		helper.sort(context, infos);
		// Notes twice; then Mail, used more recently than Chat; then Books, never used.
		assertEquals(List.of("Notes", "Mail", "Chat", "Books"), labels(infos));
		assertEquals(2, helper.getShareCount(context, notes));
	}
}
