/*
 * Describes one post shared to an external service, Facebook or Instagram, together with that
 * service's id for it. It moves between a JSON API reply, Android Parcels and Java serialization.
 * fromParser reads an object the caller has already entered and rejects records whose service is
 * missing or not one of the two known names.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ShareInfo implements Parcelable, Serializable {	
	public static enum Type {
		FACEBOOK,
		INSTAGRAM
	}

	public Type type;
	public String shareId;
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {		
		// The type is written as its ordinal, so fromParcel depends on the order of the Type
		// constants; a null type throws here.
		dest.writeInt(type.ordinal());
		dest.writeString(shareId);
	}
	
	private static ShareInfo fromParcel(Parcel in) {
		ShareInfo shreInfo = new ShareInfo();		
		shreInfo.type = Type.values()[in.readInt()];
		shreInfo.shareId = in.readString();
		return shreInfo;
	}
	
	public static Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
		public ShareInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}
		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];	
		}		
	};
	
	public static ShareInfo fromParser(JsonParser parser) throws IOException, BadTypeException {
		// The caller must have moved the parser onto the object's START_OBJECT; on return the
		// parser sits on the matching END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("wrong json position");
		}
		ShareInfo shareInfo = new ShareInfo();
		while (JsonToken.END_OBJECT != parser.nextValue()) {
			// hasCurrentToken is false when input ends before the closing brace, so a truncated
			// reply throws here instead of looping forever.
			if (!parser.hasCurrentToken()) {
				throw new UnexpectedResponseException("malformed json");
			}
			String currentName = parser.getCurrentName();
			if ("service".equals(currentName)) {
				String shareInfoString = parser.getText();
				if ("facebook".equals(shareInfoString)) {
					shareInfo.type = Type.FACEBOOK;
				} else if ("instagram".equals(shareInfoString)) {
					shareInfo.type = Type.INSTAGRAM;
				} else {
					// Any other service name clears the type, so the check after the loop rejects
					// the record.
					shareInfo.type = null;
				}
			} else if ("service_share_id".equals(currentName)) {
				shareInfo.shareId = parser.getText();
			} else {
				parser.skipChildren();
			}
			
		}
		if (shareInfo.type == null) {
			// Raised for well-formed JSON whose service is missing or unknown, so a caller can
			// tell it apart from malformed JSON.
			throw new BadTypeException();
		}
		return shareInfo;
	}
    public static class BadTypeException extends Exception {};
}
