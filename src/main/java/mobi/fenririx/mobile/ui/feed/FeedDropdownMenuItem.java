package mobi.fenririx.mobile.ui.feed;

/**
 * One entry of the feed dropdown menu: its caption and an optional icon URL (null for no icon).
 */
public class FeedDropdownMenuItem {
	/**
	 * Public fields, set directly. Nothing here checks them.
	 */
	public String imageUrl;
	public String text;
}
