/*
 * Holds one achievement of a user: its id, type name, level, and creation and update times in
 * epoch milliseconds. fromJson fills it from an API object and turns the date strings into
 * milliseconds with the API's default response date format. The Parcelable methods copy the same
 * five fields in a fixed order so the object can pass between Android components.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;

import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UserAchievement implements Parcelable, Serializable {
	public long id;
	public String type;
	public int level;
	/**
	 * Milliseconds since the epoch, parsed from created_on; stays 0 when the reply leaves that
	 * field out, and updated works the same way.
	 */
	public long created;
	public long updated;
	
	private static UserAchievement fromParcel(Parcel in) {
		UserAchievement achievement = new UserAchievement();
		// Read order must match writeToParcel: id, type, level, created, updated.
		achievement.id = in.readLong();
		achievement.type = in.readString();
		achievement.level = in.readInt();
		achievement.created = in.readLong();
		achievement.updated = in.readLong();
		return achievement;
	}
	
	public static Parcelable.Creator<UserAchievement> CREATOR = new Parcelable.Creator<UserAchievement>() {
		public UserAchievement createFromParcel(Parcel source) {
			return fromParcel(source);
		}
		public UserAchievement[] newArray(int size) {
			return new UserAchievement[size];	
		}		
	};
	
	public static UserAchievement fromJson(JsonParser parser) throws IOException {
		// The caller must have moved the parser onto START_OBJECT; on return the parser sits on
		// the matching END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("wrong json position");
		}
		UserAchievement achievement = new UserAchievement();
		while (JsonToken.END_OBJECT != parser.nextValue()) {
			// A null token from nextValue means input ended before the closing brace, which throws
			// here instead of looping.
			if (!parser.hasCurrentToken()) {
				throw new UnexpectedResponseException("malformed json");
			}
			String currentName = parser.getCurrentName();
			if ("achievement_id".equals(currentName)) {
				// getLongValue and getIntValue throw if the value is not numeric.
				achievement.id = parser.getLongValue();
			} else if ("achievement_type".equals(currentName)) {
				achievement.type = parser.getText();
			} else if ("level".equals(currentName)) {
				achievement.level = parser.getIntValue();
			}  else if ("created_on".equals(currentName)) {
				try {
					String createdString = parser.getText();
					DateFormat df = Api.getDefaultResponseDateFormat();
					// The parsed Date is reduced to milliseconds; a failed parse is rethrown as
					// UnexpectedResponseException, so one bad date fails the whole object.
					achievement.created = df.parse(createdString).getTime();
				} catch (ParseException e) {
					throw new UnexpectedResponseException(e);
                }
			} else if ("updated_on".equals(currentName)) {
				try {
					String updatedString = parser.getText();
					DateFormat df = Api.getDefaultResponseDateFormat();
					achievement.updated = df.parse(updatedString).getTime();
				} catch (ParseException e) {
					throw new UnexpectedResponseException(e);
                }
			} else {
				// Unknown fields are ignored, and nested objects or arrays are skipped as whole
				// subtrees.
				parser.skipChildren();
			}
		}
		return achievement;
	}


	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is what fromParcel reads back, so the two must change together.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(type);
		dest.writeInt(level);
		dest.writeLong(created);
		dest.writeLong(updated);
	}
	
}
