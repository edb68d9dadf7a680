/*
 * Holds what is needed to rebuild and post one card: its source URI, chosen decoration ids,
 * bounding circle, caption, location and an EXIF orientation code. rotate and mirror step that
 * code through two lookup tables, and getRotation reduces it to degrees. writeExternal writes the
 * current format version first and then every field; readExternal reads the same order and reads
 * later fields only when the stored version is high enough. sendCardStatistics turns decoration
 * ids into names and reports them as Flurry events.
 */
package mobi.fenririx.mobile.model.card;

import android.media.ExifInterface;
import android.net.Uri;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;

public class CardData implements Externalizable, Cloneable {
	private static final long serialVersionUID = 3L;
	/**
	 * Format version written at the head of each stream. readExternal reads the fields added in
	 * versions 2, 3, 4 and 7 only when the stored value reaches them, so versions 5 and 6 read
	 * like version 4.
	 */
	private static final long classVersionUID = 7L;
	
	public long id = -1L;
	
	public long createTime;

	public Uri source;
	
	/**
	 * Preview image of the card
	 */
	public String preview;
	
	/**
	 * SOURCE_TYPE_BORDERED or SOURCE_TYPE_ORIGINAL
	 */
	public int sourceType = SOURCE_TYPE_ORIGINAL;

	/**
	 * One of the Origin* constants; originString maps it to a label, giving "Unknown" for anything
	 * else.
	 */
	public int origin;
	
	/**
	 * frame, filter, effect, beautifier and circle are decoration ids looked up by key in the
	 * matching Decorations map; an id with no entry is reported under the name of the map's entry
	 * 0.
	 */
	public int frame;
	
	public int filter;
	
	public int effect;
	
	public int beautifier;
	
	public int circle;
	
	public int sharpness;
	
	/**
	 * Defaults to 1 and stays 1 when read from a stream older than version 4, since readExternal
	 * then leaves it untouched.
	 */
	public int watermark = 1;

	public boolean duringFaceDetection;
	
	/**
	 * Default bounding circle of radius 0.6 at x 0.5, y 0.5; all three are stored in every stream
	 * version.
	 */
	public float boundingRadius = 0.6f;
	public float boundingX = 0.5f;
	public float boundingY = 0.5f;
	
	/**
	 * Comma-separated list; sendCardStatistics splits it on "," and logs one event per piece.
	 */
	public String tags;
	public static final int MAX_TAGS = 3;
	
	public double latitude;
	
	public double longitude;
	
	public String caption;

	public String message;
	
	public boolean withCaption;

	public boolean shotByFacingCamera;
	
	public boolean cameraPhoto;
		
	/**
	 * EXIF orientation code (ExifInterface.ORIENTATION_*), not degrees; getRotation and
	 * setRotation convert between the two.
	 */
	private int orientation;
	
	/**
	 * Serialized as one object; clone shares this array with the copy.
	 */
	public float[] matrix;
	
	// bit flags: GeometryCropResize, GeometryRotate, GeometryMirror
	public int geometryOperations;
	
	public static final int SOURCE_SERVICE_UNDEFINED = 0; 
	public static final int SOURCE_SERVICE_FACEBOOK = 1;
	public static final int SOURCE_SERVICE_INSTAGRAM = 2;
	
	/**
	 * Service the card comes from (SOURCE_SERVICE_*).
	 */
	public int sourceService;
	
	/**
	 * Identifier of card on source service (Instagram, Facebook).
	 */
	public String sourceServiceShareId;
	
	// ORIGIN
	public static final int OriginCamera = 1;
	public static final int OriginGallery = 2;
	public static final int OriginSocialNetwork = 3;
	public static final int OriginExternalCameraRequest = 4;
	public static final int OriginInstagram = 5;
	public static final int OriginApplicationFeed = 6;
	public static final int OriginConversationGallery = 7;
	public static final int OriginExternalShareRequest = 8;
	public static final int OriginBigPicturesGallery = 9;
	public static final int OriginFullScreenPictureActivity = 10;
	public static final int OriginFacebook = 11;
	public static final int OriginShareDialog = 12;
	public static final int OriginGamePushDialog = 13;
	
	// SOURCE
	public static final int SOURCE_TYPE_BORDERED = 0;
	public static final int SOURCE_TYPE_ORIGINAL = 1;
	
	/**
	 * Bit values for geometryOperations, combined with | and tested with &; for example 3 means
	 * crop/resize and rotate with no mirror.
	 */
	public static final int GeometryCropResize = 1;
	public static final int GeometryRotate = 2;
	public static final int GeometryMirror = 4;
	
	//Cache for bitmap after convertation from to byte array
	public transient byte[] binary;

	/**
	 * Maps each EXIF orientation to the next one. Each rotate() step lowers getRotation by 90
	 * degrees modulo 360, and mirror() swaps each code with its horizontally flipped partner.
	 */
	public static final SparseArray<Integer> ROTATION_ARRAY = new SparseArray<Integer>();
	public static final SparseArray<Integer> MIRROR_ARRAY = new SparseArray<Integer>();
	
	static {//it should be only 1..8 keys
		// Examples: 6 (rotate 90) goes to 1 (normal), and 1 goes to 8 (rotate 270). Pairs under
		// mirror are 1/2, 3/4, 5/8 and 6/7.
		ROTATION_ARRAY.put(1, 8);
		ROTATION_ARRAY.put(2, 7);
		ROTATION_ARRAY.put(3, 6);
		ROTATION_ARRAY.put(4, 5);
		ROTATION_ARRAY.put(5, 2);
		ROTATION_ARRAY.put(6, 1);
		ROTATION_ARRAY.put(7, 4);
		ROTATION_ARRAY.put(8, 3);
		MIRROR_ARRAY.put(1, 2);
		MIRROR_ARRAY.put(2, 1);
		MIRROR_ARRAY.put(3, 4);
		MIRROR_ARRAY.put(4, 3);
		MIRROR_ARRAY.put(5, 8);
		MIRROR_ARRAY.put(8, 5);
		MIRROR_ARRAY.put(6, 7);
		MIRROR_ARRAY.put(7, 6);
	}
	
	/**
	 * Falls back to the name stored under key 0, so the map must hold an entry 0 whenever id may
	 * be missing.
	 */
	public static <T extends CardDecoration> String getDecorationName(Map<Integer, T> decorations, int id) {
		final T decore = decorations.get(id);
		return (decore != null)? decore.name : decorations.get(0).name;
	}
	
	/**
	 * Drops the mirror part of flipped codes: FLIP_VERTICAL counts as 180, TRANSPOSE as 90 and
	 * TRANSVERSE as 270. FLIP_HORIZONTAL, NORMAL and unknown codes give 0.
	 */
	public int getRotation() {
		int rotation;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            	rotation = 180;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            	rotation = 90;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
            	rotation = 270;
                break;
            default:
            	rotation = 0;
        }
		return rotation;
	}
	
	/**
	 * Any value other than 90, 180 or 270, including 360 or -90, resets to NORMAL, and any mirror
	 * in the previous code is lost.
	 */
	public void setRotation(int rotation) {
        switch (rotation) {
        	case 90:
        		orientation = ExifInterface.ORIENTATION_ROTATE_90;
        		break;
        	case 180:
        		orientation = ExifInterface.ORIENTATION_ROTATE_180;
        		break;
        	case 270:
        		orientation = ExifInterface.ORIENTATION_ROTATE_270;
        		break;
        	default:
        		orientation = ExifInterface.ORIENTATION_NORMAL;
        	}
	}
	
	/**
	 * Codes outside 1..8, such as 0 for undefined, are handled like normal and become ROTATE_270.
	 */
	public void rotate() {
		orientation = ROTATION_ARRAY.get(orientation, ExifInterface.ORIENTATION_ROTATE_270);
	}
	
	/**
	 * Codes outside 1..8 are handled like normal and become FLIP_HORIZONTAL.
	 */
	public void mirror() {
		orientation = MIRROR_ARRAY.get(orientation, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
	}
	
    public String originString() {
    	String string;
        switch (origin) {
            case OriginCamera:
            	string = "Camera";
            	break;
            case OriginGallery:
            	string = "Gallery";
            	break;
            case OriginSocialNetwork:
            	string = "SocialNetwork";
            	break;
            case OriginExternalCameraRequest:
            	string = "Camera external request";
            	break;
            case OriginInstagram:
            	string = "Instagram";
            	break;
            case OriginApplicationFeed:
            	string = "Feed";
            	break;
            case OriginConversationGallery:
            	string = "Conversation gallery";
            	break;
            case OriginExternalShareRequest:
            	string = "External share request";
            	break;
            case OriginBigPicturesGallery:
            	string = "Gallery big pictures";
            	break;
            case OriginFullScreenPictureActivity:
            	string = "Full screen picture activity";
            	break;
            case OriginFacebook:
            	string = "Facebook";
            	break;
            case OriginShareDialog:
            	string = "Share dialog";
            	break;
            case OriginGamePushDialog:
            	string = "Game push dialog";
            	break;
            default:
            	string = "Unknown";
            	break;
        }
        return string;
    }
    
	/**
	 * super.clone copies fields shallowly. source is rebuilt from its string so the copy gets its
	 * own Uri, while matrix and binary stay shared with the original.
	 */
	@Override
	public CardData clone() {
		try {
			CardData clone =(CardData) super.clone();
			clone.source = Uri.parse(source.toString());
			clone.binary = binary;
			return clone;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here; the wrap only
			// satisfies the checked signature.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long myVersion = in.readLong();
		id = in.readLong();
		String tmp = (String) in.readObject();
		source = Uri.parse(tmp);
		preview = (String) in.readObject();
		latitude = in.readDouble();
		longitude = in.readDouble();
		createTime = in.readLong();
		origin = in.readInt();
		frame = in.readInt();
		filter = in.readInt();
		effect = in.readInt();
		beautifier = in.readInt();
		circle = in.readInt();
		boundingRadius = in.readFloat();
		boundingX = in.readFloat();
		boundingY = in.readFloat();
		caption = (String) in.readObject();
		cameraPhoto = in.readBoolean();
		orientation = in.readInt();
		matrix = (float[]) in.readObject();
		withCaption = in.readBoolean();
		geometryOperations = in.readInt();
		// Version 1 streams carry no sourceType and get ORIGINAL. Fields gated below keep their
		// initial values when absent: tags and message null, watermark 1, sharpness 0.
		if (myVersion >= 2) {
			sourceType = in.readInt();
		} else {
			sourceType = SOURCE_TYPE_ORIGINAL;	
		}
		if (myVersion >= 3) {
			tags = (String) in.readObject();
			message = (String) in.readObject();
		}
		if (myVersion >= 4) {
			sourceService = in.readInt();
			sourceServiceShareId = (String) in.readObject();
			watermark = in.readInt();
		}
		if (myVersion >= 7) {
			sharpness = in.readInt();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(classVersionUID);
		out.writeLong(id);
		out.writeObject(source.toString());
		out.writeObject(preview);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeLong(createTime);
		out.writeInt(origin);
		out.writeInt(frame);
		out.writeInt(filter);
		out.writeInt(effect);
		out.writeInt(beautifier);
		out.writeInt(circle);
		out.writeFloat(boundingRadius);
		out.writeFloat(boundingX);
		out.writeFloat(boundingY);
		out.writeObject(caption);
		out.writeBoolean(cameraPhoto);
		out.writeInt(orientation);
		out.writeObject(matrix);
		out.writeBoolean(withCaption);
		out.writeInt(geometryOperations);
		out.writeInt(sourceType);
		out.writeObject(tags);
		out.writeObject(message);
		out.writeInt(sourceService);
		out.writeObject(sourceServiceShareId);
		out.writeInt(watermark);
		out.writeInt(sharpness);
	}
	

	/**
	 * Builds one "Card parameters" event from decoration names, the caption flag, the origin label
	 * and the three geometry bits, then logs a separate "Tags" event per tag.
	 */
	public void sendCardStatistics(Decorations decorations) {

		HashMap<String, String> times = new HashMap<String, String>();

		String beautifierName = getDecorationName(decorations.getBeautifiers(), beautifier);
		times.put("Beautifier", beautifierName);

		String frameName = getDecorationName(decorations.getFrames(), frame);
		times.put("Frame", frameName);

		// The filter name is reported under the "Glow" key.
		String glowName = getDecorationName(decorations.getFilters(), filter);
		times.put("Glow", glowName);

		String effectName = getDecorationName(decorations.getEffects(), effect);
		times.put("Effect", effectName);

		String circlesName = getDecorationName(decorations.getCircles(), circle);
		times.put("Circles", circlesName);

		times.put("With caption", withCaption ? "with caption" : "no caption");

		times.put("Origin", originString());
		
		// Each geometry flag is reported as On or Off; for example, geometryOperations 5 gives
		// Crop&Resize On, Rotate Off, Mirror On.
		if ((geometryOperations & GeometryCropResize) == GeometryCropResize) {
			times.put("Crop&Resize", "On");
		} else {
			times.put("Crop&Resize", "Off");
		}

		if ((geometryOperations & GeometryRotate) == GeometryRotate) {
			times.put("Rotate", "On");
		} else {
			times.put("Rotate", "Off");
		}
		
		if ((geometryOperations & GeometryMirror) == GeometryMirror) {
			times.put("Mirror", "On");
		} else {
			times.put("Mirror", "Off");
		}
		
		FlurryAgent.logEvent("Card parameters", times);
		if (tags != null) {
			// "a,b" yields two Tags events; split keeps spaces, so "a, b" logs " b" as the second
			// tag.
			String[] parseTags = tags.split(",");
			for (String tag : parseTags) {
				HashMap<String, String> res = new HashMap<String, String>();
				res.put("tag", tag);
				FlurryAgent.logEvent("Tags", res);
			}
		}
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	
}
