/*
 * Immutable pairing of a mode string with its drawable resource id.
 */
package mobi.fenririx.mobile.ui.camera2;

public class ButtonState {
	public final int drawableId;
	public final String mode;

	public ButtonState(String aMode, int aDrawableId) {
		drawableId = aDrawableId;
		mode = aMode;
	}


}
