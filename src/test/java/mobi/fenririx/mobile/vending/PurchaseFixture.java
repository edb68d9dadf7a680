package mobi.fenririx.mobile.vending;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import it.sephiroth.android.library.widget.HListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.edit.adapter.ScrollingSelectorAdapter;

/** Test set-up for the purchase screen: the server's pack files and the editor's strip. */
final class PurchaseFixture {
	/**
	 * The ids match the folder names below, which take the form "<id>_<name>": 500_summer,
	 * 513_paid and 5103_sun.
	 */
	static final long PACK = 500;
	static final long PAID_GROUP = 513;
	static final int PAID_FRAME = 5103;

	private PurchaseFixture() {
	}

	/**
	 * The stand-in server's decorations folder: a paid pack "summer" with its preview, store icon
	 * (green) and two preview cards (blue, yellow), and a frames group of that pack with one frame.
	 */
	static void packFiles(File data) throws IOException {
		File pack = new File(data, "decorations/packs/" + PACK + "_summer");
		properties(new File(pack, "group.properties"), "is_purchasable=true\nis_new=true\n");
		png(new File(pack, "preview.png"), 0xFF0000);
		png(new File(pack, "store.png"), 0x00FF00);
		png(new File(pack, "card1.png"), 0x0000FF);
		png(new File(pack, "card2.png"), 0xFFFF00);
		File group = new File(data, "decorations/frames/" + PAID_GROUP + "_paid");
		// Ties the frames group to the pack by the pack's id.
		properties(new File(group, "group.properties"), "decoration_pack=" + PACK + "\n");
		png(new File(group, "preview.png"), 0x00FFFF);
		File frame = new File(group, PAID_FRAME + "_sun");
		png(new File(frame, "preview.png"), 0xFF00FF);
		png(new File(frame, "image.png"), 0xFF00FF);
		png(new File(frame, "bottom.png"), 0xFF00FF);
	}

	/**
	 * Brings the first row of the editor's strip holding that kind of item (GroupItem or
	 * DecorationItem) for that group or decoration id into view, as a user scrolling the strip.
	 */
	static View row(EditPictureActivity editor, String kind, String field, long id) {
		HListView list = (HListView) editor.findViewById(R.id.filterSelector);
		ScrollingSelectorAdapter adapter = (ScrollingSelectorAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			// getAdapter(int) is called by reflection to get the item adapter at strip position p.
			ListItemAdapter item = ReflectionHelpers.callInstanceMethod(adapter, "getAdapter", ClassParameter.from(int.class, p));
			if (item.getClass().getSimpleName().equals(kind)
					&& ((Number) ReflectionHelpers.getField(ReflectionHelpers.getField(item, field), "id")).longValue() == id) {
				// The position goes in the upper 32 bits: p = 3 gives 0x300000000.
				list.setScrollTo((long) p << 32);
				idle();
				// Children are indexed from the first visible position. The method returns null
				// below when nothing matches.
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void properties(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	private static void png(File file, int rgb) throws IOException {
		file.getParentFile().mkdirs();
		// The image is 32 by 32 pixels of one colour, so any pixel read back, such as the centre
		// one, has that colour.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", file);
	}
}
