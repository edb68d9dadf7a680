/*
 * Builds, renders and registers square photo cards. A card's source image is decoded with
 * downsampling and cropped to the square picked by its texture matrix into a BgrBitmap. That
 * bitmap is run through an offscreen GL PreviewRenderer with effect, beautifier, circle and
 * sharpness settings, then overlaid with filter, frame, caption and watermark on a 640-pixel
 * canvas and written as JPEG. Other helpers register saved files with MediaStore, build CardData
 * from camera bytes or content URIs, map EXIF orientations onto GL model matrices, and manage
 * temporary ".nejpg" files in the DCIM camera folder. The watermark resource id list is a lazily
 * filled static shared by renderCard and loadWatermarkIds.
 */
package mobi.fenririx.mobile.model.card;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.BitmapInput;
import mobi.fenririx.common.Exif;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.gl.FrameProvider;
import mobi.fenririx.mobile.gl.OffscreenGlRenderer;
import mobi.fenririx.mobile.gl.PreviewRenderer;
import mobi.fenririx.mobile.ui.camera2.util.CamUtils;
import mobi.fenririx.mobile.ui.common.widget.AutoFitEditText;
import mobi.fenririx.mobile.ui.edit.FrameDrawable;

public final class CardsUtils {

	/**
	 * Side in pixels of a rendered card; renderCard draws filters and frames over 0..CARD_SIZE and
	 * puts the caption at x 320, the horizontal middle of this size.
	 */
	public static final int CARD_SIZE = 640;
	/**
	 * Computed once, when the class is first loaded.
	 */
	public static final String CARDS_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Bright Camera";

	/**
	 * Creates the folder if needed, then returns the first free ".jpg" name counting up from the
	 * current millisecond time; e.g. if 1000.jpg exists it tries 1001.jpg next. The file itself is
	 * not created.
	 */
	public static String generateCardFileName(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The post-increment puts the current value in the name before bumping it, so the first
		// try is the exact current time.
		long candidate = System.currentTimeMillis();
		do {
			final File file = new File(dir, candidate++ + ".jpg");
			if (!file.exists()) {
				return file.toString();
			}
		} while (true);
	}

	/**
	 * Picks the watermark id by priority: a positive frame watermark wins. Only frameless cards
	 * (frame 0) then try the filter, the effect and finally the hearts, and the hearts lookup is
	 * keyed by card.effect as well. Absent entries come back as -1 and any non-positive end result
	 * is returned as 0.
	 */
	public static int cardWatermark(CardData card, Decorations decorations) {
		int result = watermarkForDecoration(decorations.getFrames(), card.frame);
		if (result <= 0) {
			if (card.frame == 0) {						// use filters and effects only when there are no custom frames
				result = watermarkForDecoration(decorations.getFilters(), card.filter);
				if (result <= 0) {
					result = watermarkForDecoration(decorations.getEffects(), card.effect);
					if (result <= 0) {
						result = watermarkForDecoration(decorations.getHearts(), card.effect);
					}
				}
			}
		}
		return (result > 0) ? result : 0;
	}

	/**
	 * Same priority order for the watermark position, except that a card with a nonzero frame
	 * whose frame gives no positive position falls back to 3. For a frameless card the chain ends
	 * on the hearts lookup, where a non-positive value becomes 0; e.g. filter -1, effect -1,
	 * hearts -1 returns 0.
	 */
	public static int cardWatermarkPos(CardData card, Decorations decorations) {
		int result = watermarkPosForDecoration(decorations.getFrames(), card.frame);
		if (result <= 0) {
			if (card.frame != 0) {
				result = 3;								// it's a frame card
			} else {
				result = watermarkPosForDecoration(decorations.getFilters(), card.filter);
				if (result <= 0) {
					result = watermarkPosForDecoration(decorations.getEffects(), card.effect);
					if (result <= 0) {
						result = watermarkPosForDecoration(decorations.getHearts(), card.effect);
						result = (result > 0) ? result : 0;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns -1 for an id with no entry; callers treat a stored 0 or negative value the same as a
	 * missing one.
	 */
	private static int watermarkForDecoration(Map<Integer, ? extends CardDecoration> decorations, int id) {
		return decorations.containsKey(id) ? decorations.get(id).watermarkId : -1;
	}

	private static int watermarkPosForDecoration(Map<Integer, ? extends CardDecoration> decorations, int id) {
		return decorations.containsKey(id) ? decorations.get(id).watermarkPos : -1;
	}

	/**
	 * Produces the final card JPEG at path. It reuses PreviewRenderer.frameBitmap when one is
	 * present, otherwise decodes the source (padded or cropped by sourceType) and renders it
	 * through applyEffect. On that bitmap it draws, in order, the filter overlay, the frame, the
	 * caption and the watermark, then compresses it. The bitmap is recycled and frameBitmap
	 * cleared afterwards, so a preview bitmap serves one save only.
	 */
	public static void renderCard(CardData cardData, String path, Context context, Decorations decorations) throws IOException {
		Bitmap cardBmp = PreviewRenderer.frameBitmap;	//reuse the bitmap from the preview

		if (cardBmp == null) {
			BgrBitmap bmpData;
			if (cardData.sourceType == CardData.SOURCE_TYPE_BORDERED) {
				bmpData = createRendererFrameWithBorders(context, cardData, CARD_SIZE);
			} else {
				bmpData = createRendererFrame(context, cardData, CARD_SIZE);
			}
			cardBmp = CardsUtils.applyEffect(bmpData, CARD_SIZE, CARD_SIZE, cardData.effect,
					cardData.beautifier, cardData.sharpness,
					cardData.circle, cardData.boundingRadius, cardData.boundingX, cardData.boundingY,
					cardData.getOrientation(), decorations, context);
		}
		// Capture is stopped once a bitmap is in hand, whichever way it was obtained.
		PreviewRenderer.stopCapturing();

		// Medium density on the bitmap and canvas keeps drawing at 1:1 pixel scale, so the 0..640
		// bounds below map straight onto card pixels.
		cardBmp.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		Canvas canvas = new Canvas(cardBmp);
		canvas.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		canvas.save();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
		options.inScaled = false;

		if (cardData.filter != 0) {
			Filter filter = decorations.getFilters().get(cardData.filter);
			if (filter != null) {
				Bitmap filterBitmap = filter.getImage(context);
				BitmapDrawable filterDrawable = new BitmapDrawable(filterBitmap);
				filterDrawable.setBounds(0, 0, CARD_SIZE, CARD_SIZE);
				filterDrawable.draw(canvas);
				// The overlay bitmap is needed only for this draw and is freed right after it.
				filterBitmap.recycle();
			}
		}

		// Compound frames draw through FrameDrawable with a front and a bottom image, plain frames
		// through a BitmapDrawable; each bitmap fetched is recycled after drawing.
		Frame frame = decorations.getFrames().get(cardData.frame);
		if (cardData.frame != 0 && frame != null) {
			Drawable frameDrawable;
			Bitmap front = frame.getImage(context);
			Bitmap bottom = null;
			if (frame.isCompound()) {
				bottom = frame.getBottomImage(context);
				frameDrawable = new FrameDrawable(front, bottom);
			} else {
				frameDrawable = new BitmapDrawable(front);
			}
			frameDrawable.setBounds(0, 0, CARD_SIZE, CARD_SIZE);
			frameDrawable.draw(canvas);
			if (front != null) front.recycle();
			if (bottom != null) bottom.recycle();
		}

		// draw caption over the image and the frame
		if (cardData.caption != null && cardData.caption.length() > 0 && cardData.withCaption) {
			// The caption takes colour, shadow and typeface from the card's frame and is drawn on
			// top of both the image and the frame.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(frame.textColor);
			// An OUTER shadow is a shadow layer with radius and offsets doubled; STROKE is handled
			// below as a separate outline pass.
			if (frame.shadowType == Frame.Shadow.OUTER)
				paint.setShadowLayer(frame.textShadowRadius * 2, frame.textShadowOffsetX * 2, frame.textShadowOffsetY * 2, frame.textShadowColor);

			Typeface fontFace = null;
			// The typeface string selects either an asset font or one of three system families
			// combined with frame.textStyle; any other value leaves the paint's typeface null and
			// calls AssertDebug.fail.
			switch(frame.typeface) {
				case "fonts/segoeprb.ttf" : fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/segoeprb.ttf"); break;
				case "SANS" : fontFace = Typeface.create(Typeface.DEFAULT, frame.textStyle); break;
				case "SERIF" : fontFace = Typeface.create(Typeface.SERIF, frame.textStyle); break;
				case "MONO" : fontFace = Typeface.create(Typeface.MONOSPACE, frame.textStyle); break;
				default: fontFace = null; AssertDebug.fail(); break;
			}

			paint.setTypeface(fontFace);

			float textSize = AutoFitEditText.resolveTextSize(cardData.caption, paint, 600, 42);
			paint.setTextSize(textSize);

			// The outline paint copies the fill paint so it keeps typeface, size and alignment; it
			// is drawn first so the fill at the same point 320,560 lands on top of it.
			if (frame.shadowType == Frame.Shadow.STROKE) {
				Paint sp = new Paint(paint);
				sp.setStyle(Paint.Style.STROKE);
				sp.setAntiAlias(true);
				sp.setStrokeWidth(frame.textShadowRadius * 2);
				sp.setColor(frame.textShadowColor);
				canvas.drawText(cardData.caption, 320, 560, sp);
			}

			canvas.drawText(cardData.caption, 320, 560, paint);
		}

		// draw watermark bitmap
		BitmapFactory.Options wmo = new BitmapFactory.Options();
		wmo.inScaled = false;
		wmo.inDensity = canvas.getDensity();

		// Watermark ids are loaded on the first render and then kept in the static list.
		if (watermarks == null)
			loadWatermarkIds(context);

		// cardData.watermark counts from 1 and values of 0 or less fall back to the first entry;
		// e.g. watermark 3 reads index 2.
		Bitmap watermark = BitmapFactory.decodeResource(context.getResources(),
				watermarks.get((cardData.watermark > 0) ? cardData.watermark-1:0), wmo);
		// The origin is chosen so the watermark's bottom-right corner meets the canvas's
		// bottom-right corner.
		int wmx = canvas.getWidth() - watermark.getWidth();
		int wmy = canvas.getHeight() - watermark.getHeight();
		canvas.restore();
		canvas.drawBitmap(watermark, wmx, wmy, null);
		watermark.recycle();

		// save
		OutputStream fout = new FileOutputStream(path);
		BufferedOutputStream outputStream = new BufferedOutputStream(fout);
		// Quality 95 JPEG; the bitmap is recycled before the stream is flushed and closed, since
		// compress has already written all its data.
		cardBmp.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
		cardBmp.recycle();
		PreviewRenderer.frameBitmap = null;
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Decodes the source, pads it to a white square whose side is the longer edge with the image
	 * centred, then crops the square chosen by the card's texture matrix and returns its pixels.
	 * Example: a 1280x960 source with size 640 gives sample size 2, decodes to 640x480, and pads
	 * to 640x640 with 80-pixel white bands at the top and bottom.
	 */
	public static BgrBitmap createRendererFrameWithBorders(Context context, CardData image, int size) throws IOException {
		// check the size of the source image
		BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
		checkSizeOptions.inJustDecodeBounds = true;

		final BitmapInput bitmapInput = new BitmapInput(context, image);
		bitmapInput.decode(checkSizeOptions);

		int maxCheckedSize = Math.max(checkSizeOptions.outWidth, checkSizeOptions.outHeight);
		// The ratio of the longer source edge to the target size drives the sample size; ratios
		// below 1 give sample size 1, so decoding never enlarges.
		float initialSampleSize = Math.min((float) maxCheckedSize / size, (float) maxCheckedSize / size);	// calculate the initial sample size

		int sampleSize = (initialSampleSize >= 1) ? (int) Math.floor(initialSampleSize) : 1;        // only shrink the bitmap

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferQualityOverSpeed = true;

		// A second BitmapInput does the full decode after the bounds-only pass; a null result
		// becomes an IOException.
		Bitmap sourceBitmap = new BitmapInput(context, image).decode(options);
		if (sourceBitmap == null) {
			throw new IOException("Failed to load photo");
		}

		int maxSize = Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(scaledBitmap);

		c.drawColor(Color.WHITE);
		Matrix m = new Matrix();
		m.postTranslate((maxSize - sourceBitmap.getWidth())/2f, (maxSize - sourceBitmap.getHeight())/2f);

		c.drawBitmap(sourceBitmap, m, null);
		sourceBitmap.recycle();

		float textureWidth = scaledBitmap.getWidth();
		float textureHeight = scaledBitmap.getHeight();

		// transform images to texture
		Matrix i2t = new Matrix();
		// i2t maps pixels to unit texture coordinates and t2i maps back, so wrapping the card's
		// texture-space matrix in them yields a pixel-space transform.
		i2t.postScale(1 / textureWidth, 1 / textureHeight);

		Matrix t2i = new Matrix();
		i2t.invert(t2i);

		RectF visible = new RectF();
		// The starting square is the largest top-left square of the texture; for the padded square
		// bitmap it covers the whole bitmap.
		visible.set(0, 0, Math.min(textureWidth, textureHeight), Math.min(textureWidth, textureHeight));

		Matrix result = new Matrix();
		if (image.matrix != null) {
			result.setValues(image.matrix);
		} else {
			// when there is no custom transform matrix used default transform
			setCenterTextureMatrix(result, scaledBitmap.getWidth(), scaledBitmap.getHeight());
		}

		// now conjugate result for work in image coordinates with square matrix
		result.postConcat(t2i);
		result.preConcat(i2t);
		// With result now t2i times the card matrix times i2t, mapping the square gives the pixel
		// rectangle the card's transform selects.
		result.mapRect(visible);

		int width = (int) Math.floor(visible.width());
		int height = (int) Math.floor(visible.height());

		int x = (int) Math.floor(visible.left);
		int y = (int) Math.floor(visible.top);

		// The crop origin is pulled back so the rectangle fits inside the bitmap, then clamped at
		// zero; e.g. a top of 200 with height 500 in a 640 bitmap moves to 140.
		if (y + height > scaledBitmap.getHeight())
			y = scaledBitmap.getHeight() - height;
		if (y < 0) y = 0;

		if (x + width > scaledBitmap.getWidth())
			x = scaledBitmap.getWidth() - width;
		if (x < 0) x = 0;

		// The stride equals the crop width, so getPixels packs the rows back to back in the array.
		int[] pixels = new int[width * height];
		scaledBitmap.getPixels(pixels, 0, width, x, y, width, height);
		scaledBitmap.recycle();

		return new BgrBitmap(width, height, pixels);
	}

	/**
	 * Reads the current GL framebuffer of w by h into a Bitmap. The colour matrix swaps the red
	 * and blue channels of the read values, and the canvas flip reverses the row order, since GL
	 * returns rows starting from the bottom.
	 */
	public static Bitmap savePixels(int w, int h) {
		int b[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

		Bitmap glbitmap = Bitmap.createBitmap(b, w, h, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		ColorMatrix mat = new ColorMatrix(new float[]{
				0, 0, 1, 0, 0,
				0, 1, 0, 0, 0,
				1, 0, 0, 0, 0,
				0, 0, 0, 1, 0
		});
		paint.setColorFilter(new ColorMatrixColorFilter(mat));

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(1, -1);
		// With y scaled by -1, drawing at -height brings the image back into view mirrored
		// vertically, so the first row read ends up at the bottom.
		canvas.drawBitmap(glbitmap, 0, -glbitmap.getHeight(), paint);
		return bitmap;
	}

	/**
	 * Like createRendererFrameWithBorders but without padding; the sample size uses the smaller of
	 * the two edge ratios. Example: 4000x3000 at size 640 gives min(6.25, 4.69), so sample 4 and a
	 * 1000x750 decode. The default centre matrix shifts by 0.125 in x, so the crop is the 750x750
	 * square starting at x 125.
	 */
	public static BgrBitmap createRendererFrame(Context context, CardData image, int size) throws IOException {
		// check the size of the source image
		BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
		checkSizeOptions.inJustDecodeBounds = true;

		new BitmapInput(context, image).decode(checkSizeOptions);
		float initialSampleSize = Math.min((float) checkSizeOptions.outWidth / size, (float) checkSizeOptions.outHeight / size);
		int sampleSize = (initialSampleSize >= 1) ? (int) Math.floor(initialSampleSize) : 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferQualityOverSpeed = true;

		Bitmap sourceBitmap = new BitmapInput(context, image).decode(options);
		if (sourceBitmap == null) {
			throw new IOException("Failed to load photo");
		}

		float textureWidth = sourceBitmap.getWidth();
		float textureHeight = sourceBitmap.getHeight();

		// transform images to texture
		Matrix i2t = new Matrix();
		i2t.postScale(1 / textureWidth, 1 / textureHeight);

		Matrix t2i = new Matrix();
		i2t.invert(t2i);

		RectF visible = new RectF();
		visible.set(0, 0, Math.min(textureWidth, textureHeight), Math.min(textureWidth, textureHeight));

		Matrix result = new Matrix();
		if (image.matrix != null) {
			result.setValues(image.matrix);
		} else {
			// when there is no custom transform matrix used default transform
			setCenterTextureMatrix(result, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		}

		// now conjugate result for work in image coordinates with square matrix
		result.postConcat(t2i);
		result.preConcat(i2t);
		result.mapRect(visible);

		// check sizes
		int width = (int) Math.floor(visible.width());
		int height = (int) Math.floor(visible.height());

		int x = (int) Math.floor(visible.left);
		int y = (int) Math.floor(visible.top);

		// When floor rounding lets the crop run past the bottom or right edge, the origin steps
		// back by one pixel and is then clamped at zero.
		if (y + height > sourceBitmap.getHeight())
			y = y - 1;
		if (y < 0) y = 0;

		if (x + width > sourceBitmap.getWidth())
			x = x - 1;
		if (x < 0) x = 0;

		int[] pixels = new int[width * height];
		sourceBitmap.getPixels(pixels, 0, width, x, y, width, height);
		sourceBitmap.recycle();

		return new BgrBitmap(width, height, pixels);
	}

	/**
	 * Registers an already written card file with MediaStore and returns the URI from insert.
	 * Orientation is stored only when includeOrientation is set, otherwise 0, and latitude and
	 * longitude only when saveWithLocation is set. The bucket id is the hash of the lower-cased
	 * parent path and the display name is the lower-cased folder name.
	 */
	@SuppressLint("DefaultLocale")
	public static Uri saveInCameraRoll(final CardData card, boolean saveWithLocation, String cameraRollFilePath, boolean includeOrientation, final Context context) {
		// fill content values
		ContentValues values = new ContentValues();
		values.put(Images.ImageColumns.DATE_ADDED, new Date().getTime());	// time of check in
		values.put(Images.ImageColumns.DATE_TAKEN, card.createTime);
		values.put(Images.ImageColumns.DATE_MODIFIED, card.createTime);
		values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(Images.ImageColumns.ORIENTATION, includeOrientation ? card.getOrientation() : 0);
		values.put(Images.ImageColumns.DATA, cameraRollFilePath);
		values.put(Images.ImageColumns.DESCRIPTION, "");

		// edit the cameraRollFile's Exif
		try {
			// The EXIF user comment is cleared before the file length is read for SIZE, so the
			// size is taken after saveAttributes has rewritten the file; a failure here is only
			// printed and registration continues.
			ExifInterface exif = new ExifInterface(cameraRollFilePath);
			exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "");
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// bucket name and id
		File share = new File(cameraRollFilePath);
		File dir = share.getParentFile();
		String bucket = dir.toString().toLowerCase();
		String bucketDisplayName = dir.getName().toLowerCase();

		values.put(Images.ImageColumns.BUCKET_ID, bucket.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketDisplayName);
		values.put(Images.ImageColumns.SIZE, share.length());
		if (saveWithLocation) {
			values.put(Images.ImageColumns.LATITUDE, card.latitude);
			values.put(Images.ImageColumns.LONGITUDE, card.longitude);
		}

		final ContentResolver contentResolver = context.getContentResolver();

		return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Registers the card's source file, taken from the path of its source URI, using the card's
	 * rotation instead of its orientation and with no location or bucket fields; the returned URI
	 * is dropped.
	 */
	public static void saveSourceInCameraRoll(final Context context, final CardData card) {
		String file = card.source.getPath();

		// fill content values
		ContentValues values = new ContentValues();
		values.put(Images.ImageColumns.DATE_ADDED, new Date().getTime());	// time of check in
		values.put(Images.ImageColumns.DATE_TAKEN, card.createTime);
		values.put(Images.ImageColumns.DATE_MODIFIED, card.createTime);
		values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(Images.ImageColumns.ORIENTATION, card.getRotation());
		values.put(Images.ImageColumns.DATA, file);
		values.put(Images.ImageColumns.DESCRIPTION, "");
		values.put(Images.ImageColumns.SIZE, new File(file).length());

		final ContentResolver contentResolver = context.getContentResolver();

		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Copies every column of the cursor's current row as a string; a column whose getString throws
	 * SQLiteException is stored as a String built from its blob bytes.
	 */
	public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
		String[] columns = cursor.getColumnNames();
		for (int i = 0, count = columns.length; i < count; ++i) {
			try {
				values.put(columns[i], cursor.getString(i));
			} catch (SQLiteException ex) {
				values.put(columns[i], new String(cursor.getBlob(i)));
			}
		}
	}

	/**
	 * Returns null for a null uri, otherwise a card whose source is the uri. Only "content" URIs
	 * are queried: latitude and longitude are copied, or set to 0 when absent, and tags and
	 * message become empty. Other schemes and empty results leave those fields at their defaults.
	 * The cursor is closed in finally even if the query or copy throws.
	 */
	public static CardData createCardFromUri(Context context, Uri uri) {
		CardData card = null;
		if (uri != null) {
			card = new CardData();
			card.source = uri;
			String scheme = uri.getScheme();
			if ("content".equals(scheme)) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						ContentValues values = new ContentValues();
						CardsUtils.cursorRowToContentValues(cursor, values);
						Double latitude = values.getAsDouble(Images.ImageColumns.LATITUDE);
						card.latitude = (latitude != null) ? latitude : 0;
						Double longitude = values.getAsDouble(Images.ImageColumns.LONGITUDE);
						card.longitude = (longitude != null) ? longitude : 0;
						card.tags = "";
						card.message = "";
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			}
		}

		return card;
	}

	/**
	 * Sets m to a translation in unit texture coordinates that centres the square of the shorter
	 * side: 1000x750 gives (1 - 0.75) / 2 = 0.125 along x, portrait images shift along y, and a
	 * square gets no shift.
	 */
	public static void setCenterTextureMatrix(Matrix m, float textureWidth, float textureHeight) {
		m.reset();

		if (textureWidth > textureHeight)
			m.postTranslate((1f - textureHeight / textureWidth) / 2f, 0f);
		else
			m.postTranslate(0f, (1f - textureWidth / textureHeight) / 2f);
	}

	/**
	 * Wraps the pixels in a BitmapFrameProvider carrying rotation and circle geometry, sets the
	 * effect, beautifier, circle and sharpness ids on a new PreviewRenderer, and renders it once
	 * offscreen at the requested size.
	 */
	public static Bitmap applyEffect(BgrBitmap bgrBitmap, int resultWidth, int resultHeight, int effectId, int beautifierId, int sharpId, int circleId, float circleR, float circleX, float circleY, int rotation, Decorations decorations, Context context) {
		FrameProvider frameProvider = new BitmapFrameProvider(bgrBitmap, rotation, circleR, circleX, circleY);
		PreviewRenderer renderer = new PreviewRenderer(context, frameProvider, decorations);

		renderer.useEffect(effectId);
		renderer.useBeautifier(beautifierId);
		renderer.useCircle(circleId);
		renderer.useSharpness(sharpId);

		OffscreenGlRenderer offscreenGlRenderer = new OffscreenGlRenderer(renderer, resultWidth, resultHeight);
		return offscreenGlRenderer.doRender();
	}

	public static Matrix orientationToMatrix(int orientation, float px, float py) {
		Matrix matrix = new Matrix();
		Exif.matrix(matrix, orientation, px, py);
		return matrix;
	}

	/**
	 * Applies the rotation and mirroring for an EXIF orientation tag to mModelMatrix in place;
	 * ORIENTATION_NORMAL and any unlisted tag leave it unchanged.
	 */
	public static void rotateGl(float[] mModelMatrix, int tagOrientation) {
		switch (tagOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				// do nothing
				return;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				android.opengl.Matrix.scaleM(mModelMatrix, 0, -1, 1, 1);
				return;
			case ExifInterface.ORIENTATION_ROTATE_180:
				android.opengl.Matrix.rotateM(mModelMatrix, 0, 180, 0, 0, 1F);
				return;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:	// rotate 180 and flip horizontal
				android.opengl.Matrix.rotateM(mModelMatrix, 0, 180, 0, 0, -1F);
				android.opengl.Matrix.scaleM(mModelMatrix, 0, -1, 1, 1);
				return;
			case ExifInterface.ORIENTATION_TRANSPOSE:		// rotate and flip vertical
				android.opengl.Matrix.rotateM(mModelMatrix, 0, 90, 0, 0, -1F);
				android.opengl.Matrix.scaleM(mModelMatrix, 0, 1, -1, 1);
				return;
			case ExifInterface.ORIENTATION_ROTATE_90:
				android.opengl.Matrix.rotateM(mModelMatrix, 0, 90, 0, 0, 1F);
				return;
			case ExifInterface.ORIENTATION_TRANSVERSE:		// rotate and flip vertical
				android.opengl.Matrix.rotateM(mModelMatrix, 0, -90, 0, 0, -1F);
				android.opengl.Matrix.scaleM(mModelMatrix, 0, 1, -1, 1);
				return;
			case ExifInterface.ORIENTATION_ROTATE_270:
				android.opengl.Matrix.rotateM(mModelMatrix, 0, -90, 0, 0, 1F);
				return;
		}
	}

	/**
	 * Watermark drawable resource ids, read by renderCard with the card's watermark number minus
	 * one; null until loadWatermarkIds has run.
	 */
	public static ArrayList<Integer> watermarks = null;
	/**
	 * Rebuilds the list from the watermarks typed array on each call; entries without a resource
	 * id become 0, and the typed array is recycled once read.
	 */
	public static void loadWatermarkIds(Context context) {
		// load the watermarks' resource ids
		TypedArray watermarkIdArray = context.getResources().obtainTypedArray(R.array.watermarks);
		watermarks = new ArrayList<Integer>();

		for (int i=0; i<watermarkIdArray.length(); i++)
			watermarks.add(watermarkIdArray.getResourceId(i, 0));

		watermarkIdArray.recycle();
	}

	/**
	 * Creates a camera-origin card from JPEG bytes. Its source is a fresh timestamp name in
	 * DCIM/Camera with ".jpg" replaced by ".nejpg", the suffix clearTempStorage deletes.
	 * Orientation comes from the EXIF data in the bytes; no file is written here, saveToFile does
	 * that.
	 */
	public static CardData fromCamera(byte[] data, int cameraId, boolean duringFaceDetection) {
		String file = generateCardFileName(getCameraPath());
		String src = file.replace(".jpg", ".nejpg");

		CardData card = new CardData();
		card.origin = CardData.OriginCamera;
		card.duringFaceDetection = duringFaceDetection;
		card.createTime = new Date().getTime();
		card.source = Uri.parse(src);
		card.cameraPhoto = true;
		card.shotByFacingCamera = CamUtils.isFacing(cameraId);
		card.binary = data;
		card.setOrientation(Utils.tagOrientation(new ByteArrayInputStream(card.binary)));

		return card;
	}

	private static String getCameraPath() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/Camera";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * Deletes every file ending in ".nejpg" in DCIM/Camera, the temporary sources created by
	 * fromCamera; a missing folder is a no-op.
	 */
	public static void clearTempStorage() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/Camera";
		final File cameraFolder = new File(path);

		if (cameraFolder.exists()) {
			final File[] list = cameraFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String s) {
					return s.endsWith(".nejpg");
				}
			});
			if (list != null) {	// listFiles may return null
				for (File file : list) {
					Utils.deleteSilently(file);
				}
			}
		}
	}

	/** writes the card's binary data to its source path */
	public static void saveToFile(CardData card) {
		// Any IOException while opening or writing ends the method silently, and the caller gets
		// no sign that the write failed.
		try {
			File file = new File(card.source.getPath());
			OutputStream fos = new FileOutputStream(file);
			final int bufSize = 4096;
			BufferedOutputStream bos = new BufferedOutputStream(fos, bufSize);
			bos.write(card.binary);
			bos.close();
		} catch (IOException e) {
			// ignore
		}
	}
}
