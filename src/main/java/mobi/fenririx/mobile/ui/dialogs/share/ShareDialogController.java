/*
 * Callbacks the share dialog makes for a tapped row; timer rows call setTimeout with seconds, or
 * -1, just before their share call.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

public interface ShareDialogController {
	void onFacebookShare();
	void onBcamShare();
	void onGameShare();
	void onSaveToGallery();
	void onExternalShare();
	void onInstagramShare();
	void onFacebookChatShare();
	void setTimeout(int timeout);
	void onWhatsappShare();
	void onSendlinkShare();
	void onSmsShare();
	void onICQShare();
}
