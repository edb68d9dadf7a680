package mobi.fenririx.mobile.ui.camera2;

public class ButtonState {
	public final int drawableId;
	public final String mode;

	/**
	 * The second argument is stored as drawableId despite its name.
	 */
	public ButtonState(String aMode, int aButtonTextId) {
		drawableId = aButtonTextId;
		mode = aMode;
	}


}
