package mobi.fenririx.mobile.model.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsCatalogueTest;
import mobi.fenririx.mobile.gl.PreviewRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** A card is rendered from a photo to a 640x640 JPEG with its frame, caption and watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRenderTest {

	@Before
	public void freshApp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}


	@Test
	public void rendersFrameCaptionAndWatermarkIntoTheJpeg() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Decorations decorations = DecorationsCatalogueTest.seed(context);

		CardData card = CardsUtils.createCardFromUri(context, Uri.fromFile(photo(context)));
		card.frame = 201;           // the seed's "classic" frame: a blue-violet border
		card.caption = "WWWWWWWWWWWW";
		card.withCaption = true;    // white text with a black stroke, baseline 560
		card.watermark = 1;         // watermark_light, bottom-right corner
		String path = CardsUtils.generateCardFileName(context.getCacheDir() + "/cards");
		CardsUtils.renderCard(card, path, context, decorations);
		// Nothing ran a preview, so the render leaves no captured frame behind.
		assertNull(PreviewRenderer.frameBitmap);

		Bitmap jpeg;
		try (FileInputStream in = new FileInputStream(path)) {
			jpeg = BitmapFactory.decodeStream(in);
		}
		assertEquals(640, jpeg.getWidth());
		assertEquals(640, jpeg.getHeight());

		// Frame: the border on the left edge, blue-violet.
		int border = jpeg.getPixel(4, 320);
		// The border counts as blue-violet when its blue channel exceeds red by more than 60.
		assertTrue(Integer.toHexString(border), Color.blue(border) > Color.red(border) + 60);

		// Caption: white text along the baseline (560), none higher up the card.
		assertTrue("caption", whitePixels(jpeg, 520) > 200);
		assertEquals(0, whitePixels(jpeg, 420));

		// Watermark: its 96x24 light patch lightens the border in the bottom-right corner only.
		int marked = jpeg.getPixel(600, 630);
		int unmarked = jpeg.getPixel(600, 610);
		assertTrue(Integer.toHexString(marked) + " vs " + Integer.toHexString(unmarked),
				Color.red(marked) > Color.red(unmarked) + 50);
		// Column 530 is left of the 96-pixel patch (544 to 639), so it matches the unmarked border
		// within 12.
		assertEquals(Color.red(unmarked), Color.red(jpeg.getPixel(530, 630)), 12);
	}

	@Test
	public void cameraShotStillInMemoryRendersWithBorders() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Decorations decorations = DecorationsCatalogueTest.seed(context);
		// Registers camera 0, the id the shot below is taken with.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// A shot's card holds the JPEG bytes; its file is written only when it is saved.
		CardData card = CardsUtils.fromCamera(Files.readAllBytes(photo(context).toPath()), 0, false);
		card.sourceType = CardData.SOURCE_TYPE_BORDERED;
		String path = CardsUtils.generateCardFileName(context.getCacheDir() + "/cards");
		CardsUtils.renderCard(card, path, context, decorations);
		assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
	}

	/** Near-white pixels in the 45 rows above baseline, between the frame's sides. */
	private static int whitePixels(Bitmap card, int top) {
		int count = 0;
		for (int y = top; y < top + 45; y++) {
			for (int x = 120; x < 520; x++) {
				int p = card.getPixel(x, y);
				if (Color.red(p) > 220 && Color.green(p) > 220 && Color.blue(p) > 220) {
					count++;
				}
			}
		}
		return count;
	}

	/** A landscape photo as a camera leaves it: a JPEG file. */
	private static File photo(Context context) throws IOException {
		// A 1200x900 landscape picture, so the render has to crop it to a square.
		Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 1200, 900, Color.rgb(200, 120, 40), Color.rgb(30, 90, 160), Shader.TileMode.CLAMP));
		new Canvas(bitmap).drawRect(0, 0, 1200, 900, paint);
		File file = new File(context.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
