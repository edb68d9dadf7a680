/*
 * Represents a user profile read from API JSON, passed through Parcel, and written to or read from
 * a stream as JSON. The JsonParser constructor reads one object and hands the nested relationship
 * object and achievements array to private helpers. serialize writes the field names that
 * constructor reads, and deserialize positions a new parser before handing it to that constructor.
 * writeToParcel and the private Parcel constructor must keep the same field order, which copy
 * depends on.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BCUser implements Parcelable, Serializable {

	/**
	 * Parceled by ordinal, so the order of these constants is part of the parcel format.
	 */
	public enum Relation {
		R_NONE,
		R_FOLLOWED,
		R_BLOCKED
	};

	public static Parcelable.Creator<BCUser> CREATOR = new Parcelable.Creator<BCUser>() {
		@Override
		public BCUser createFromParcel(Parcel source) {
			return new BCUser(source);
		}

		@Override
		public BCUser[] newArray(int size) {
			return new BCUser[size];
		}
	};

	public String uid;
	public String name;
	public String pic;
	public String picFull;
	public boolean isActive;
	/**
	 * -1 remains in each count when the JSON omits the field.
	 */
	public int photosCount = -1;
	public int likesCount = -1;
	public int followersCount = -1;
	public int followingsCount = -1;
	public String service;
	public String serviceUid;
	public Relation relationTo;
	public Relation relationFrom;
	public UserAchievement[] achievements;

	/**
	 * Mirrors the order of writeToParcel, which differs from declaration order because the service
	 * fields come before the counts.
	 */
	private BCUser(Parcel source) {
		this.uid = source.readString();
		this.name = source.readString();
		this.pic = source.readString();
		this.picFull = source.readString();
		this.isActive = source.readByte() != 0;
		this.service = source.readString();
		this.serviceUid = source.readString();
		this.photosCount = source.readInt();
		this.likesCount = source.readInt();
		this.followersCount = source.readInt();
		this.followingsCount = source.readInt();
		{
			int tmpRelationTo = source.readInt();
			// -1 restores a null relation; otherwise an ordinal, e.g. 1 gives R_FOLLOWED.
			this.relationTo = tmpRelationTo == -1 ? null : Relation.values()[tmpRelationTo];
		}
		{
			int tmpRelationFrom = source.readInt();
			this.relationFrom = tmpRelationFrom == -1 ? null : Relation.values()[tmpRelationFrom];
		}
		this.achievements = source.createTypedArray(UserAchievement.CREATOR);
	}

	public BCUser() {

	}

	/**
	 * Throws IllegalArgumentException unless the parser is already on the object's START_OBJECT;
	 * reading stops at the matching END_OBJECT.
	 */
	public BCUser(JsonParser jp) throws IOException {

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new IllegalArgumentException("bad parser position");
		}

		while (jp.nextValue() != JsonToken.END_OBJECT) {

			if (!jp.hasCurrentToken()) {
				throw new IOException("malformed json");
			}

			String valueName = jp.getCurrentName();

			switch (valueName) {
			case "id":
				uid = jp.getText();
				break;
			case "name":
				name = jp.getText();
				break;
			case "is_active":
				isActive = jp.getBooleanValue();
				break;
			case "avatar":
				pic = jp.getText();
				break;
			case "avatar_full":
				picFull = jp.getText();
				break;
			case "service":
				service = jp.getText();
				break;
			case "service_user_id":
				serviceUid = jp.getText();
				break;
			case "cards_count":
				photosCount = jp.getIntValue();
				break;
			case "likes_count":
				likesCount = jp.getIntValue();
				break;
			case "followers_count":
				followersCount = jp.getIntValue();
				break;
			case "followings_count":
				followingsCount = jp.getIntValue();
				break;
			case "relationship":
				parseRelationship(jp);
				break;
			case "achievements":
				// Copied into an array, so an empty JSON array gives an empty array rather than
				// null.
				List<UserAchievement>  achievementList = parseAchievements(jp);
				achievements = new UserAchievement[achievementList.size()];
				achievementList.toArray(achievements);
				break;
			default:
				// skipChildren skips the nested object or array of an unknown field and does
				// nothing for a scalar.
				jp.skipChildren();
			}
		}

	}

	/**
	 * A null user, a null name and the literal name "Anonymous" all count as having no name.
	 */
	public static boolean userHasName(BCUser user) {
		return (user != null && user.name != null && !user.name.equals("Anonymous"));
	}

	/**
	 * Same Parcel round trip as BCCard.copy: write, rewind to 0, rebuild, recycle.
	 */
	public BCUser copy() {
		Parcel p = Parcel.obtain();
		writeToParcel(p, 0);
		p.setDataPosition(0);
		BCUser result = CREATOR.createFromParcel(p);
		p.recycle();
		return result;
	}

	/**
	 * Flushes without closing, so os stays open for the caller. Relations are written as strings,
	 * so a null relation goes out as "none" and reads back through relationFromString as R_NONE,
	 * not null.
	 */
	public static void serialize(BCUser user, OutputStream os) throws IOException {

		JsonFactory factory = new JsonFactory();
		JsonGenerator jg = factory.createJsonGenerator(os);
		jg.writeStartObject();

		jg.writeFieldName("id");
		jg.writeString(user.uid);
		
		jg.writeFieldName("name");
		jg.writeString(user.name);

		jg.writeFieldName("avatar");
		jg.writeString(user.pic);

		jg.writeFieldName("avatar_full");
		jg.writeString(user.picFull);

		jg.writeFieldName("is_active");
		jg.writeBoolean(user.isActive);

		jg.writeFieldName("service");
		jg.writeString(user.service);

		jg.writeFieldName("service_user_id");
		jg.writeString(user.serviceUid);

		jg.writeFieldName("cards_count");
		jg.writeNumber(user.photosCount);

		jg.writeFieldName("likes_count");
		jg.writeNumber(user.likesCount);

		jg.writeFieldName("followers_count");
		jg.writeNumber(user.followersCount);

		jg.writeFieldName("followings_count");
		jg.writeNumber(user.followingsCount);


		{
			jg.writeFieldName("relationship");
			jg.writeStartObject();
			jg.writeFieldName("to");
			jg.writeString(relationToString(user.relationTo));
			jg.writeFieldName("from");
			jg.writeString(relationToString(user.relationFrom));
			jg.writeEndObject();
		}

		// The achievements field is left out entirely when the array is null.
		if (user.achievements != null) {
			jg.writeFieldName("achievements");
			jg.writeStartArray();
			
			for (UserAchievement achievement : user.achievements) {
				jg.writeStartObject();
				{
					jg.writeFieldName("achievement_id");
					jg.writeNumber(achievement.id);

					jg.writeFieldName("achievement_type");
					jg.writeString(achievement.type);

					jg.writeFieldName("level");
					jg.writeNumber(achievement.level);
				}
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}

		jg.writeEndObject();
		jg.flush();
	}

	/**
	 * Advances to the first token and requires an object start, so an empty stream or a top-level
	 * array fails with IOException.
	 */
	public static BCUser deserialize(InputStream in) throws IOException {

		JsonFactory factory = new JsonFactory();
		JsonParser jp = factory.createJsonParser(in);
		jp.nextToken();

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new IOException("bad parser position");
		}

		return new BCUser(jp);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uid);
		dest.writeString(this.name);
		dest.writeString(this.pic);
		dest.writeString(this.picFull);
		dest.writeByte(isActive ? (byte) 1 : (byte) 0);
		dest.writeString(this.service);
		dest.writeString(this.serviceUid);
		dest.writeInt(this.photosCount);
		dest.writeInt(this.likesCount);
		dest.writeInt(this.followersCount);
		dest.writeInt(this.followingsCount);
		// Null relations are written as -1 so each slot is always present.
		dest.writeInt(this.relationTo == null ? -1 : this.relationTo.ordinal());
		dest.writeInt(this.relationFrom == null ? -1 : this.relationFrom.ordinal());
		dest.writeTypedArray(achievements, flags);
	}

	/**
	 * Reads the "to" and "from" strings and skips other fields; any exception is swallowed and
	 * resets both relations to null.
	 */
	private void parseRelationship(JsonParser jp) {
		try {
			while (jp.nextValue() != JsonToken.END_OBJECT) {
				String valueName = jp.getCurrentName();
				if (valueName != null) {
					if (valueName.equals("to")) {
						String to = jp.getText();
						this.relationTo = relationFromString(to);
					} else if (valueName.equals("from")) {
						String from = jp.getText();
						this.relationFrom = relationFromString(from);
					} else jp.skipChildren();
				}
			}
		} catch (Exception e) {
			this.relationTo = null;
			this.relationFrom = null;
		}
	}

	/**
	 * Requires the parser on START_ARRAY, advances with nextToken, and hands each element to
	 * UserAchievement.fromJson.
	 */
	private List<UserAchievement> parseAchievements(JsonParser jp) throws IOException {

		if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
			throw new UnexpectedResponseException("wrong json position");
		}

		List<UserAchievement> result = new ArrayList<UserAchievement>();

		while (jp.nextToken() != JsonToken.END_ARRAY) {

			if (!jp.hasCurrentToken()) {
				throw new UnexpectedResponseException("malformed json");
			}

			UserAchievement ua = UserAchievement.fromJson(jp); 
			
			result.add(ua);
		}

		return result;
	}

	/**
	 * Maps "follows" to R_FOLLOWED and "blocked" to R_BLOCKED; any other string, including null,
	 * gives R_NONE.
	 */
	private static Relation relationFromString(String string) {
		if ("follows".equals(string)) return Relation.R_FOLLOWED;
		if ("blocked".equals(string)) return Relation.R_BLOCKED;
		return Relation.R_NONE;
	}

	/**
	 * Inverse of relationFromString, with null and R_NONE both written as "none".
	 */
	private static String relationToString(Relation relation) {
		if (relation == null) return "none";
		switch (relation) {
		case R_BLOCKED:
			return "blocked";
		case R_FOLLOWED:
			return "follows";
		default:
			return "none";
		}
	}
}
