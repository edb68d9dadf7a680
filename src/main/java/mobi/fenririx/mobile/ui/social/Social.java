/*
 * Holds an intent action constant for opening an Instagram picture full screen.
 */
package mobi.fenririx.mobile.ui.social;

public abstract class Social {

	public static final String ACTION_OPEN_INSTAGRAM_PICTURE_FULLSREEN = "mobi.fenririx.mobile.ui.social.action.OPEN_INSTAGRAM_PICTURE_FULLSREEN";

}
