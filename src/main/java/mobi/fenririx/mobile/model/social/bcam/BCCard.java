/*
 * Models a photo card read from a JSON API response and carried between Android components through
 * Parcel. The JsonParser constructor walks one object field by field. It hands nested users, likes
 * and shares to BCUser, BCLike and ShareInfo parsing, and skips unknown nested values.
 * writeToParcel and the private Parcel constructor must write and read the same fields in the same
 * order, and copy relies on that pair to build an independent duplicate.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;

import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BCCard implements Parcelable, Serializable {

	/**
	 * Rebuilds a card from data written by writeToParcel; used by the framework and by copy.
	 */
	public static Parcelable.Creator<BCCard> CREATOR = new Parcelable.Creator<BCCard>() {
		public BCCard createFromParcel(Parcel source) {
			return new BCCard(source);
		}

		public BCCard[] newArray(int size) {
			return new BCCard[size];
		}
	};

	/**
	 * Upper bound on likes kept by parseLikes; earlier entries in the JSON array beyond this count
	 * are dropped.
	 */
	public static final int MAX_LIKES = 7;

	/**
	 * Written to the parcel by ordinal, so reordering these constants changes which value a parcel
	 * maps back to.
	 */
	public enum Privacy {
		PRIVACY_PRIVATE,
		PRIVACY_FRIENDS,
		PRIVACY_PUBLIC,
	};

	public String id;
	public String photo;
	public String photoThumbnail;
	public int likesCount;
	public boolean userLike;
	public String created_at;
	public String updated_at;
	public BCUser actor;
	public ArrayList<BCLike> likes = new ArrayList<BCLike>();
	public ArrayList<String> tags = new ArrayList<String>();
	public String message;
	public Privacy privacy;
	public String packedId;
	public int orientation;
	public boolean isPhotoOfTheDaySubmited;
	public boolean isPhotoOfTheDay;
	public long photoOfTheDayOn;
	public int photoOfTheDayLikesCount;
	public ShareInfo[] shareInfos;
	public boolean dummy;

	
	public BCCard() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a new field must take the
	 * same position in both methods.
	 */
	private BCCard(Parcel source) {
		this.id = source.readString();
		this.photo = source.readString();
		this.photoThumbnail = source.readString();
		this.likesCount = source.readInt();
		this.userLike = source.readByte() != 0;
		this.created_at = source.readString();
		this.updated_at = source.readString();
		this.actor = (BCUser) source.readValue(BCUser.class.getClassLoader());
		source.readList(likes, BCLike.class.getClassLoader());
		source.readStringList(tags);
		this.dummy = source.readByte() != 0;
		{
			// -1 marks a null privacy; any other value is an ordinal, e.g. 2 gives PRIVACY_PUBLIC.
			int tmpPrivacy = source.readInt();
			this.privacy = tmpPrivacy == -1 ? null : Privacy.values()[tmpPrivacy];
		}
		this.packedId = source.readString();
		this.orientation = source.readInt();
		this.message = source.readString();
		this.isPhotoOfTheDaySubmited = source.readByte() != 0;
		this.isPhotoOfTheDay = source.readByte() != 0;
		this.photoOfTheDayOn = source.readLong();
		this.photoOfTheDayLikesCount = source.readInt();
		this.shareInfos = source.createTypedArray(ShareInfo.CREATOR);
	}

	/**
	 * Expects the parser on the card object's start and consumes tokens up to its matching
	 * END_OBJECT; nextValue yields each value with its field name available from getCurrentName.
	 */
	public BCCard(JsonParser jp) throws IOException {
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String valueName = jp.getCurrentName();
			if (valueName != null) {
				if (valueName.equals("id")) {
					this.id = jp.getText();
				} else if (valueName.equals("url_absolute")) {
					this.photo = jp.getText();
				} else if (valueName.equals("url_medium_absolute")) {
					this.photoThumbnail = jp.getText();
				} else if (valueName.equals("likes_count")) {
					this.likesCount = jp.getIntValue();
				} else if (valueName.equals("created_at")) {
					this.created_at = jp.getText();
				} else if (valueName.equals("updated_at")) {
					this.updated_at = jp.getText();
				} else if (valueName.equals("privacy")) {
					String privacy = jp.getText();
					// An unrecognised privacy string assigns nothing, leaving privacy null on a
					// fresh card.
					switch (privacy) {
					case "public":
						this.privacy = Privacy.PRIVACY_PUBLIC;
						break;
					case "friends":
						this.privacy = Privacy.PRIVACY_FRIENDS;
						break;
					case "private":
						this.privacy = Privacy.PRIVACY_PRIVATE;
						break;
					default:
					}
				} else if (valueName.equals("packed_id")) {
					this.packedId = jp.getText();
				} else if (valueName.equals("user")) {
					// BCUser consumes the whole nested object; a user without an id is discarded,
					// so actor stays null.
					BCUser user = new BCUser(jp);
					if (user.uid != null) {
						this.actor = user;
					}
				} else if (valueName.equals("likes")) {
					parseLikes(jp);
				} else if (valueName.equals("user_has_liked")) {
					this.userLike = jp.getBooleanValue();
				} else if (valueName.equals("is_potd_submitted")) {
					this.isPhotoOfTheDaySubmited = jp.getBooleanValue();
				} else if (valueName.equals("is_potd")) {
					this.isPhotoOfTheDay = jp.getBooleanValue();
				} else if (valueName.equals("potd_on")) {
					String createdString = jp.getText();
					DateFormat format = Api.getDefaultResponseDateFormat();
					try {
						// Stored as epoch milliseconds; an unparsable date aborts the whole card
						// with UnexpectedResponseException.
						this.photoOfTheDayOn = format.parse(createdString).getTime();
					} catch (ParseException e) {
						throw new UnexpectedResponseException(e);
					}
				} else if (valueName.equals("potd_likes_count")) {
					this.photoOfTheDayLikesCount = jp.getIntValue();
				} else if ("shares".equals(valueName)) {
					this.shareInfos = parseShares(jp);
				} else if (JsonToken.START_ARRAY == jp.getCurrentToken() || JsonToken.START_OBJECT == jp.getCurrentToken()) {
					jp.skipChildren();
				}
			}
		}
	}

	/**
	 * Entries that ShareInfo rejects with BadTypeException are silently dropped. Returns null
	 * rather than an empty array when none survive, so an empty "shares" array leaves shareInfos
	 * null.
	 */
	private static ShareInfo[] parseShares(JsonParser jp) throws IOException {

		ShareInfo[] res = null;

        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
            throw new UnexpectedResponseException("wrong json position");
        }

		ArrayList<ShareInfo> sharesList = new ArrayList<ShareInfo>();

        while (jp.nextValue() != JsonToken.END_ARRAY) {
            
        	if (!jp.hasCurrentToken()) {
                throw new UnexpectedResponseException("malformed json");
            }

			try {
				ShareInfo si = ShareInfo.fromParser(jp);
				sharesList.add(si);
			} catch (ShareInfo.BadTypeException e) {
				// ignore
			}
        }

		if (sharesList.size() > 0) {
			res = new ShareInfo[sharesList.size()];
			sharesList.toArray(res);
		}
				
		
		
		return res;
	}
	
	/**
	 * Falls back to the full-size photo URL when no medium URL was supplied.
	 */
	public String getThumbnail() {
		return photoThumbnail != null ? photoThumbnail : photo;
	}

	/**
	 * Deep copy by round trip: write to a pooled Parcel, rewind to position 0 so reading starts at
	 * the first field, rebuild, then return the Parcel to the pool.
	 */
	public BCCard copy() {
		Parcel p = Parcel.obtain();
		writeToParcel(p, 0);
		p.setDataPosition(0);
		BCCard result = CREATOR.createFromParcel(p);
		p.recycle();
		return result;
	}
	
	/**
	 * Keeps only the last MAX_LIKES object elements: with 10 likes, the oldest is removed each
	 * time the buffer exceeds 7, leaving likes 4 to 10 in order. Non-object elements are ignored,
	 * and the results are appended to any likes already present.
	 */
	private void parseLikes(JsonParser jp) throws IOException {
		LinkedList<BCLike> buffer = new LinkedList<BCLike>();
		while (jp.nextValue() != JsonToken.END_ARRAY) {
			if (JsonToken.START_OBJECT == jp.getCurrentToken()) {
				BCLike like = new BCLike(jp);
				buffer.add(like);
				if(buffer.size()>MAX_LIKES){
					buffer.remove(0);
				}
			}
		}
		likes.addAll(buffer);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.photo);
		dest.writeString(this.photoThumbnail);
		dest.writeInt(this.likesCount);
		dest.writeByte(userLike ? (byte) 1 : (byte) 0);
		dest.writeString(this.created_at);
		dest.writeString(this.updated_at);
		dest.writeValue(this.actor);
		dest.writeList(this.likes);
		dest.writeStringList(this.tags);
		dest.writeByte(dummy? (byte) 1 : (byte) 0);
		// Null privacy is encoded as -1 so the int slot is always written.
		dest.writeInt(this.privacy == null ? -1 : this.privacy.ordinal());
		dest.writeString(this.packedId);
		dest.writeInt(this.orientation);
		dest.writeString(this.message);
		dest.writeByte(isPhotoOfTheDaySubmited ? (byte) 1 : (byte) 0);
		dest.writeByte(isPhotoOfTheDay ? (byte) 1 : (byte) 0);
		dest.writeLong(photoOfTheDayOn);
		dest.writeInt(photoOfTheDayLikesCount);
		dest.writeTypedArray(shareInfos, flags);
	}
}
