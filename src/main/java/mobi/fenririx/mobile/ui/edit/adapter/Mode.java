package mobi.fenririx.mobile.ui.edit.adapter;

/**
 * Which decoration list the edit screen's selector shows; OFF hides the selector.
 */
public enum Mode {
	/**
	 * Every value except OFF picks one decoration list.
	 */
	OFF, GLOWS, CIRCLES, EFFECTS, BEAUTIFIERS, FRAMES
}
