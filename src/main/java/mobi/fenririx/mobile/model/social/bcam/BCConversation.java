/*
 * Builds a conversation from one JSON object, reading scalar fields directly and building BCUser
 * and BCInvites lists from nested arrays. Any exception during parsing is caught inside the
 * constructor, which then clears uid; fields read before the failure keep their values.
 */
package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BCConversation implements Serializable {

	private static final long	serialVersionUID									= 1L;
	
	public String uid;
	public BCUser creator;
	public List<BCUser> users;
	public List<BCInvites> invites;
	public long createdOn;
	public String cover;
	public String title;
	public String updatedOn;
	/**
	 * Boxed, so a count absent from the JSON stays null rather than reading as zero.
	 */
	public Integer newMessagesCount;
	public Integer usersCount;
	

	/**
	 * Expects the parser on the start of a conversation object and reads until its END_OBJECT.
	 */
	public BCConversation(JsonParser jp) {
		try {
			while (jp.nextValue() != JsonToken.END_OBJECT) {
				String valueName = jp.getCurrentName();
				if (valueName != null) {
					if (valueName.equals("id")) {
						uid = jp.getText();
					} else if (valueName.equals("title")) {
						title = jp.getText();
					} else if (valueName.equals("creator")) {
						creator = new BCUser(jp);
					} else if (valueName.equals("users")) {
						users = parseUsers(jp);
					} else if (valueName.equals("users_count")) {
						usersCount = jp.getIntValue();
					} else if (valueName.equals("new_messages_count")) {
						newMessagesCount = jp.getIntValue();
					} else if (valueName.equals("background_url")) {
						cover = jp.getText();
					} else if (valueName.equals("updated_on")) {
						updatedOn =  jp.getText();
					} else if (valueName.equals("invites")) {
						invites =  parseInvites(jp);
					} else if (valueName.equals("created_on")) {
						// Converted to epoch milliseconds, whereas updatedOn keeps the raw string.
						String createdString = jp.getText();
						DateFormat format = Api.getDefaultResponseDateFormat();
						try {
							this.createdOn = format.parse(createdString).getTime();
						} catch (ParseException e) {
							throw new UnexpectedResponseException(e);
						}
					} else {
						JsonToken token = jp.getCurrentToken();
	                    if (token == JsonToken.START_ARRAY || token == JsonToken.START_OBJECT) {
	                        jp.skipChildren();
	                    }
					}
				}
			}
		} catch (Exception e) {
			// Nothing is rethrown, so a null uid is the only sign left of a failed parse.
			uid = null;
		}
	}

	/**
	 * Collects each object element of the array as a BCUser and passes over any other element.
	 */
	private List<BCUser> parseUsers(JsonParser jp) throws IOException {
		List<BCUser> data = new ArrayList<BCUser>();
		while (jp.nextValue() != JsonToken.END_ARRAY) {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				data.add(new BCUser(jp));
			}
		}
		return data;
	}
	private List<BCInvites> parseInvites(JsonParser jp) throws IOException {
		List<BCInvites> data = new ArrayList<BCInvites>();
		while (jp.nextValue() != JsonToken.END_ARRAY) {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				data.add(new BCInvites(jp));
			}
		}
		return data;
	}
}
