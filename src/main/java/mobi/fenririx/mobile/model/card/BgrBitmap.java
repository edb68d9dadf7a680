package mobi.fenririx.mobile.model.card;

/**
 * Raw pixels of a picture as Bitmap.getPixels gives them (one ARGB int per pixel, rows top to
 * bottom). The renderer's frame providers swap red and blue in place before uploading.
 */
public class BgrBitmap {
	public final int width;
	public final int height;
	/**
	 * width * height ints, row after row; 640x480 gives 307200 entries. The array is held by
	 * reference, so in-place swaps change the caller's array.
	 */
	public final int[] data;

	public BgrBitmap(int width, int height, int[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
