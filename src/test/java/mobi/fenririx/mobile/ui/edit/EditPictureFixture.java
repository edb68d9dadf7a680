/*
 * Shared set-up for the editor tests: a real photo, the program's start intent, an editor started
 * and loaded, and a catalogue as a finished sync leaves it. photo() writes the JPEG from jpeg(),
 * galleryIntent() turns it into a card inside the intent the gallery uses, and start() launches
 * the activity and idles until frame() returns decoded pixels. card() and frame() read private
 * activity fields by reflection, so renaming "card" or "frameProvider" breaks every test that uses
 * them. syncedCatalogue() writes rows directly into the app database, and it writes PNGs at the
 * paths CardDecoration.imagePath gives, keyed by the id constants below.
 */
package mobi.fenririx.mobile.ui.edit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.Looping;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

/** Test set-up for the edit screen: a real photo, the program's start intent, a synced catalogue. */
public final class EditPictureFixture {
	/**
	 * Decoration, pack and group ids written by syncedCatalogue, which tests use to find the rows
	 * and their image files.
	 */
	public static final int GLOW = 100;
	public static final int FRAME = 101;
	public static final int HEART = 102;
	public static final int LOCKED_FRAME = 103;
	public static final long PACK = 500;
	public static final long GLOW_GROUP = 10;
	public static final long FRAME_GROUP = 11;
	public static final long HEART_GROUP = 12;
	public static final long LOCKED_GROUP = 13;
	/**
	 * Solid colours of the Green frame's top and bottom strips, which tests look for near the
	 * edges of a render.
	 */
	public static final int FRAME_TOP = Color.GREEN;
	public static final int FRAME_BOTTOM = Color.MAGENTA;

	private EditPictureFixture() {
	}

	/** A real JPEG on disk, red on the left half and blue on the right. */
	public static File photo() throws Exception {
		// The same file name on every call, so each call overwrites the previous photo.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg());
		out.close();
		return f;
	}

	public static byte[] jpeg() {
		// 400 by 300, red everywhere, then clipped to x 200 to 400 so blue covers only the right
		// half.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		c.clipRect(200, 0, 400, 300);
		c.drawColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The gallery's start: card_data made from the picture, internal_launch and origin 2. */
	public static Intent galleryIntent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The card comes from the file URI, as a gallery pick would give.
		CardData card = CardsUtils.createCardFromUri(app, Uri.fromFile(photo()));
		Intent intent = new Intent(app, EditPictureActivity.class);
		intent.putExtra("card_data", card);
		intent.putExtra("internal_launch", true);
		// Origin 2 is what EditPictureStartTest expects back on the card.
		intent.putExtra("origin", Integer.valueOf(2));
		return intent;
	}

	/** Starts the screen and waits for the picture to be decoded. */
	public static EditPictureActivity start(Intent intent) throws Exception {
		// setup() takes the activity through to resumed and visible; the picture is decoded after
		// that, so the loop idles until the frame provider holds pixels.
		final EditPictureActivity a = Robolectric.buildActivity(EditPictureActivity.class, intent).setup().get();
		Looping.idleUntil(() -> frame(a) != null);
		return a;
	}

	public static IntBuffer frame(EditPictureActivity a) {
		PictureRendererFrameProvider p = ReflectionHelpers.getField(a, "frameProvider");
		return p.getFrame();
	}

	public static CardData card(EditPictureActivity a) {
		return ReflectionHelpers.getField(a, "card");
	}

	public static void idle() {
		// Runs everything already queued on the main looper, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What a finished decorations sync leaves behind: rows in the catalogue tables and the
	 * downloaded PNGs. A glow group and a frame group open at start, a heart group closed, and a
	 * frame group of a paid pack (new, not bought) holding one frame that is not free.
	 */
	public static void syncedCatalogue() throws Exception {
		SQLiteDatabase db = AppImpl.from(RuntimeEnvironment.getApplication()).db();
		// The pack row is the only paid group, so it alone gets is_purchasable and is_new set to
		// 1.
		db.insert("groups_table", null, group(PACK, 3, 0, "Pack", 0, true));
		db.insert("groups_table", null, group(GLOW_GROUP, 0, 0, "Glows", 1, false));
		db.insert("groups_table", null, group(FRAME_GROUP, 1, 0, "Frames", 1, false));
		db.insert("groups_table", null, group(HEART_GROUP, 2, 0, "Hearts", 0, false));
		// The paid frames group points at PACK through its pack column.
		db.insert("groups_table", null, group(LOCKED_GROUP, 1, PACK, "Paid frames", 0, false));

		db.insert("decorations", null, decoration(GLOW, GLOW_GROUP, 0, "Shine"));
		png(CardDecoration.imagePath(GLOW, "image", 1), 0x80FFFF00, 64);

		db.insert("decorations", null, decoration(FRAME, FRAME_GROUP, 1, "Green"));
		// A frame needs a row in frames beside its decorations row; that row holds its caption
		// style.
		db.insert("frames", null, frame(FRAME));
		// A compound frame: a strip for the top edge and one for the bottom edge.
		png(CardDecoration.imagePath(FRAME, "image", 1), FRAME_TOP, 8);
		png(CardDecoration.imagePath(FRAME, "bottom", 1), FRAME_BOTTOM, 8);

		ContentValues locked = decoration(LOCKED_FRAME, LOCKED_GROUP, 1, "Paid");
		// Overrides the is_free default of 1 that decoration() sets.
		locked.put("is_free", 0);
		db.insert("decorations", null, locked);
		db.insert("frames", null, frame(LOCKED_FRAME));
		png(CardDecoration.imagePath(LOCKED_FRAME, "image", 1), Color.CYAN, 8);
		png(CardDecoration.imagePath(LOCKED_FRAME, "bottom", 1), Color.CYAN, 8);

		db.insert("decorations", null, decoration(HEART, HEART_GROUP, 2, "Heart"));
		ContentValues heart = new ContentValues();
		heart.put("_id", HEART);
		heart.put("type", 0);
		// A minimal shader that paints every fragment white.
		heart.put("shader", "void main() { gl_FragColor=vec4(1.0); }");
		db.insert("hearts", null, heart);
		png(CardDecoration.imagePath(HEART, "heart_texture", 1), Color.WHITE, 64);
	}

	/**
	 * sort equals the id, so groups order by id; name is the lower-cased title; paid sets both
	 * is_purchasable and is_new.
	 */
	private static ContentValues group(long id, int parent, long pack, String title, int expanded, boolean paid) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("parent", parent);
		v.put("pack", pack);
		v.put("name", title.toLowerCase());
		v.put("title", title);
		v.put("version", 1);
		v.put("sort", (int) id);
		v.put("expanded", expanded);
		v.put("icon_res_id", "original");
		v.put("is_purchasable", paid ? 1 : 0);
		v.put("is_new", paid ? 1 : 0);
		v.put("is_hidden", 0);
		return v;
	}

	private static ContentValues decoration(int id, long group, int type, String title) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("group_id", group);
		v.put("type", type);
		v.put("name", title.toLowerCase());
		v.put("title", title);
		v.put("icon_res_id", "original");
		v.put("image_version", 1);
		v.put("sort", id);
		v.put("available", 1);
		v.put("version", 1);
		v.put("is_free", 1);
		return v;
	}

	/**
	 * Every frame made here gets yellow caption text, a black shadow of radius 2, the SANS
	 * typeface and text_style 1, with a bottom image at version 1, the version its PNG paths are
	 * written with.
	 */
	private static ContentValues frame(int id) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("text_color", Color.YELLOW);
		v.put("text_shadow_color", Color.BLACK);
		v.put("text_shadow_radius", 2f);
		v.put("text_shadow_type", 1);
		v.put("typeface", "SANS");
		v.put("text_style", 1);
		v.put("bottom_image", "downloaded");
		v.put("bottom_image_version", 1);
		return v;
	}

	/**
	 * A 64-pixel-wide strip of one colour at the given height; parent folders are created first,
	 * and PNG is lossless, so quality 100 has no effect.
	 */
	private static void png(String path, int color, int height) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
