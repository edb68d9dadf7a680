package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One invite of a conversation: its key (the link id sent as invite_key) and the invited user, if
 * any.
 */
public class BCInvites implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uid;
	public String inviteKey;
	public BCUser user;

	/**
	 * Starts on the invite's START_OBJECT and consumes it up to its END_OBJECT.
	 */
	public BCInvites(JsonParser jp) throws IOException {
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String valueName = jp.getCurrentName();
			if (valueName != null) {
				if (valueName.equals("id")) {
					// getText also takes a numeric id and gives its text form.
					uid = jp.getText();
				} else if (valueName.equals("invite_key")) {
					inviteKey = jp.getText();
				} else if (valueName.equals("user") && jp.getCurrentToken() == JsonToken.START_OBJECT) {
					// A user that is null or not an object goes to skipChildren, and user stays
					// null.
					user = new BCUser(jp);
				} else {
					jp.skipChildren();
				}
			}
		}
	}

}
