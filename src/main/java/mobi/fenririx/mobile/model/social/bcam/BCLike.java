/*
 * Holds one like, as a source string and the liking user, parsed from a JSON object and passed
 * through Parcel with a matching write and read order.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BCLike implements Parcelable, Serializable {
	
	public static Parcelable.Creator<BCLike> CREATOR = new Creator<BCLike>() {
		public BCLike createFromParcel(Parcel source) {
			return new BCLike(source);
		}
		public BCLike[] newArray(int size) {
			return new BCLike[size];
		}
	};

	public String source;
	public BCUser user;
	
	public BCLike(JsonParser jp) throws IOException {
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String valueName = jp.getCurrentName();
			if (valueName != null) {
				if (valueName.equals("source")) {
					source = jp.getText();
				} else if (valueName.equals("user")) {
					BCUser u = new BCUser(jp);
					// A user without an id is dropped, leaving user null.
					user = (u.uid == null ? null : u);
				}
			}
		}
	}
	private BCLike(Parcel  source){
		this.source = source.readString();
		this.user = (BCUser) source.readValue(BCUser.class.getClassLoader());
	}
	public BCLike(){
		
	}


	/**
	 * Shares the source string and deep-copies the user through BCUser.copy.
	 */
	public BCLike copy() {
		BCLike result = new BCLike();
		result.source = source;
		result.user = user == null ? null : user.copy();
		return result;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source);
		dest.writeValue(user);
		
	}
	


}
