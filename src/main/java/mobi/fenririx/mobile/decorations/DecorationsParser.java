/*
 * Reads the decorations catalogue from a streaming JSON parser and fills four public maps as it
 * goes. It fills groups by category, and frames, filters and hearts by item id, with each item
 * linked back to its group id. parse walks the top-level object and hands each category array to
 * parseGroups. parseGroup reads the group fields and sends each entry of "items" to the item
 * parser that matches the category. Each item parser handles its own fields and passes the rest to
 * parseCommon. The version read is returned to the caller, and a version that is not newer than
 * the one passed to the constructor aborts parsing with OldVersionException.
 */
package mobi.fenririx.mobile.decorations;

import android.annotation.SuppressLint;
import android.graphics.Typeface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.model.api.DataParser;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class DecorationsParser implements DataParser<Integer>{

    /**
     * Shared formatter for "created_on" and "updated_on" in parseCommon; the Z pattern letter
     * expects a numeric zone offset such as +0200 after the seconds.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Repeating key that xorWithKey applies to each heart "shader" value; getBytes uses the
     * platform default charset.
     */
    private static final byte[] SHADER_KEY = ":LKJlkJl;klk:L:NI*O&BO&BlB&l&*l&*l*V^L&c5:O$^B4v54CW4wxl89;Pp0.0-.iu6Rt5Cr3rlI&V^l7IV%IV&lvIlIV&LV".getBytes();
    
    /**
     * Item maps keyed by decoration id; an item whose id repeats replaces the earlier entry. They
     * stay filled after parse returns so the caller can read them.
     */
    public final Map<Integer, Frame> frames = new HashMap<Integer, Frame>();
    public final Map<Integer, Filter> filters = new HashMap<Integer, Filter>();
    public final Map<Integer, Heart> hearts = new HashMap<Integer, Heart>();
    /**
     * Keyed by group id; the int read from JSON is widened to long.
     */
    public final Map<Long, Group> groups = new HashMap<Long, Group>();
    
    /**
     * Version the caller already holds; parse only accepts a strictly greater one.
     */
    private final int currentVersion;
    
    public DecorationsParser(int currentVersion) {
        this.currentVersion = currentVersion;
    }
    
    /**
     * Expects the parser to be inside the top-level object, past its START_OBJECT, because the
     * loop reads values until the matching END_OBJECT. Returns the "version" value, or
     * currentVersion when the field is absent.
     */
    public Integer parse(JsonParser parser) throws IOException{
        int newVersion = currentVersion;
        while(parser.nextValue() != JsonToken.END_OBJECT){
            String fieldName = parser.getCurrentName();
            
            switch (fieldName) {
                case "version":
                    newVersion = parser.getIntValue();
                    // The check runs when the field is reached, so any sections read before it are
                    // already in the maps when the exception is thrown. Example: with
                    // currentVersion 5, an incoming 5 throws and an incoming 6 is returned.
                    if (newVersion <= currentVersion) {
                        throw new OldVersionException();
                    }
                    break;
                
                case "filters":
                    // The category constant passed here becomes each group's parent, and
                    // parseGroup uses it to choose the item parser.
                    parseGroups(parser, Group.GLOWS);
                    break;
                    
                case "frames":
                    parseGroups(parser, Group.FRAMES);
                    break;
                    
                case "hearts":
                    parseGroups(parser, Group.HEARTS);
                    break;
                
                // Pack groups are stored with the others, but parseGroup has no item parser for
                // the PACKS parent.
                case "packs":
                    parseGroups(parser, Group.PACKS);
                    break;
                    
                // skipChildren skips a whole nested object or array; on a scalar value it does
                // nothing and the loop moves to the next field.
                default:
                    parser.skipChildren();
            }
        }
        return newVersion;
    }
    
    /**
     * Called with an array value current; each element is one group object, read until END_ARRAY.
     */
    private void parseGroups(JsonParser parser, int parent) throws IOException{
        while(parser.nextValue() != JsonToken.END_ARRAY){
            Group group = parseGroup(parser, parent);
            // A group whose id repeats replaces the earlier one.
            groups.put(group.id, group);
        }
    }
    
    private Group parseGroup(JsonParser parser, int parent) throws IOException{
        Group group = new Group();
        group.parent = parent;
        
        while(parser.nextValue() != JsonToken.END_OBJECT){
            String fieldName = parser.getCurrentName();
            
            // Values without a field name are skipped whole.
            if (fieldName == null) {
                parser.skipChildren();
                
            } else if (fieldName.equals("id")) {
                group.id = parser.getIntValue();
                
            } else if (fieldName.equals("sort_order")) {
                group.sortOrder = parser.getIntValue();
                
            } else if (fieldName.equals("name")) {
                group.name = parser.getText();
                
            } else if (fieldName.equals("title")) {
                group.title = parser.getText();
                
            } else if (fieldName.equals("preview_icon")) {
                group.previewIcon = parser.getText();
                
            } else if (fieldName.equals("preview_icon_version")) {
                group.previewIconVersion = parser.getIntValue();
                
            } else if ("preview_icon_res_id".equals(fieldName)) {
                group.previewIconIdString = parser.getText();
                
            } else if (fieldName.equals("is_expanded")) {
                group.expanded = parser.getBooleanValue();
                
            } else if (fieldName.equals("decoration_pack")) {
                // The pack id comes as text and is parsed as a long; text that is not a number
                // throws NumberFormatException out of parse.
                group.pack = Long.parseLong(parser.getText());
                
            } else if (fieldName.equals("version")) {
                group.version = parser.getIntValue();
                
            } else if (fieldName.equals("is_purchasable")) {
                group.isPurchasable = parser.getBooleanValue();
                
            } else if (fieldName.equals("is_new")) {
                group.isNew = parser.getBooleanValue();
                
            } else if (fieldName.equals("is_hidden")) {
                group.isHidden = parser.getBooleanValue();
                
            } else if (fieldName.equals("items")) {
                // Items are tagged with group.id as it is when "items" is reached, so "id" must
                // come before "items" in the group object, or the items get the field's default
                // value.
                while(parser.nextValue() != JsonToken.END_ARRAY){
                    // Only the three decoration categories have item parsers; any other parent is
                    // reported through AssertDebug.fail.
                    if (parent == Group.GLOWS) {
                        Filter filter = parseFilter(parser, group.id);
                        filters.put(filter.id, filter);
                        
                    } else if (parent == Group.FRAMES) {
                        Frame frame = parseFrame(parser, group.id);
                        frames.put(frame.id, frame);
                        
                    } else if (parent == Group.HEARTS) {
                        Heart heart = parseHeart(parser, group.id);
                        hearts.put(heart.id, heart);
                        
                    } else {
                        AssertDebug.fail();
                    }
                }
                
            } else if (fieldName.equals("store_icon")) {
                group.storeIcon = parser.getText();
                
            } else if (fieldName.equals("preview_cards")) {
                // Card image URLs are joined, each followed by ';'. Example: cards with images a
                // and b give "a;b;". Cards without an image add nothing.
                StringBuilder sb = new StringBuilder();
                while(parser.nextValue() != JsonToken.END_ARRAY){
                    String url = parsePreviewCard(parser);
                    if (url != null) {
                        sb.append(url);
                        sb.append(';');
                    }
                }
                
                // previewCards is set only when at least one URL was found, so an empty array
                // leaves the field unchanged.
                if (sb.length() > 0) {
                    group.previewCards = sb.toString();
                }
                
            } else {
                parser.skipChildren();
            }
        }
        
        return group;
    }

    /**
     * Returns the "image" value of one card object, or null if it has none; if "image" repeats,
     * the last one wins.
     */
    private String parsePreviewCard(JsonParser parser) throws IOException {
        String result = null;
        
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if ("image".equals(fieldName)) {
                result = parser.getText();
            }
        }
        
        return result;
    }

    /**
     * Handles the single field the caller's loop is positioned on. Each item parser calls it only
     * from its switch default, so a type-specific case with the same name takes precedence.
     * Unknown names are skipped with skipChildren.
     */
    private void parseCommon(JsonParser parser, CardDecoration decoration) throws IOException {
        String fieldName = parser.getCurrentName();
        switch (fieldName) {
            case "id":
                decoration.id = parser.getIntValue();
                break;
            case "name":
                decoration.name = parser.getText();
                break;
            case "sort_order":
                decoration.sortOrder = parser.getIntValue();
                break;
                
            case "preview_icon":
                decoration.previewIconUrl = parser.getText();
                break;
            case "preview_icon_res_id":
                decoration.previewIconIdString = parser.getText();
                break;
            case "preview_icon_version":
                decoration.previewIconVersion = parser.getIntValue();
                break;
                
            case "log_in_to_unlock":
                decoration.logInToUnlock = parser.getBooleanValue();
                break;
                
            case "version":
                decoration.version = parser.getIntValue();
                break;
                
            case "is_free":
                decoration.isFree = parser.getBooleanValue();
                break;
                
            case "available":
                decoration.available = parser.getBooleanValue();
                break;
                
            case "decoration_packs":
                decoration.packs = parsePackIds(parser);
                break;
                
            case "created_on":
                String dateString = parser.getText();
                try {
                    // getTime gives epoch milliseconds; on a parse failure the field keeps its
                    // previous value and the error is reported through AssertDebug.fail.
                    decoration.createdOn = DATE_FORMAT.parse(dateString).getTime();
                } catch (ParseException e) {
                    AssertDebug.fail(e);
                }
                break;
                
            case "updated_on":
                dateString = parser.getText();
                try {
                    decoration.updatedOn = DATE_FORMAT.parse(dateString).getTime();
                } catch (ParseException e) {
                    AssertDebug.fail(e);
                }
                break;
                
            case "preview_icon_size":
                decoration.previewIconSize = parser.getIntValue();
                break;
                
            case "watermark_id":
                decoration.watermarkId = parser.getIntValue();
                // A zero id is treated as unset and replaced by the default; nonzero ids are kept
                // as read.
                if(decoration.watermarkId == 0) {
                    decoration.watermarkId = CardDecoration.DEFAULT_WATERMARK;
                }
                break;
                
            case "watermark_position":
                decoration.watermarkPos  = parser.getIntValue();
                // Likewise, position 0 means unset and becomes DEFAULT_WATERMARK_POS.
                if(decoration.watermarkPos == 0) {
                    decoration.watermarkPos = CardDecoration.DEFAULT_WATERMARK_POS;
                }
                break;
                
            default:
                parser.skipChildren();
        }
    }
    
    /**
     * Reads one frame object. "image" fields set the top image and "bottom_image" fields set the
     * bottom image; everything else falls through to parseCommon.
     */
    private Frame parseFrame(JsonParser parser, long groupId) throws IOException{
        Frame frame = new Frame();
        frame.group = groupId;
        
        while(parser.nextValue() != JsonToken.END_OBJECT){
            String fieldName = parser.getCurrentName();
            switch (fieldName) {
                case "image":
                    frame.topImageUrl = parser.getText();
                    break;
                case "image_res_id":
                    frame.topResourceIdString = parser.getText();
                    break;
                case "image_version":
                    frame.topImageVersion = parser.getIntValue();
                    break;
                
                case "bottom_image":
                    frame.bottomImageUrl = parser.getText();
                    break;
                case "bottom_image_res_id":
                    frame.botResourceIdString = parser.getText();
                    break;
                case "bottom_image_version":
                    frame.bottomImageVersion = parser.getIntValue();
                    break;
                
                case "text_color":
                    frame.textColor = parser.getIntValue();
                    break;
                    
                case "text_shadow_color":
                    frame.textShadowColor = parser.getIntValue();
                    break;
                    
                case "text_shadow_radius":
                    frame.textShadowRadius = parser.getFloatValue();
                    break;
                    
                // Frame specific:
                case "text_shadow_type": {
                    String shadowType = parser.getText();
                    switch(shadowType) {
                        case "stroke":
                            frame.shadowType = Frame.Shadow.STROKE;
                            break;
                        case "outer":
                            frame.shadowType = Frame.Shadow.OUTER;
                            break;
                        default:
                            AssertDebug.fail("Unknown shadow type: " + shadowType);
                    }
                } break;
                    
                case "typeface": {
                    String typeface = parser.getText();
                    switch (typeface) {
                    case "default":
                        // "default" stores a font asset path, while the other names store a plain
                        // keyword, so whatever reads typeface must handle both forms.
                        frame.typeface = "fonts/segoeprb.ttf";
                        break;
                    case "sans":
                        frame.typeface = "SANS";
                        break;
                    case "serif":
                        frame.typeface = "SERIF";
                        break;
                    case "mono":
                        frame.typeface = "MONO";
                        break;
                    default:
                        AssertDebug.fail("Unknown typeface: " + typeface);
                    }
                } break;
                
                // Maps to android.graphics.Typeface style constants; only normal, bold and italic
                // are recognised.
                case "text_style": {
                    String textStyle = parser.getText();
                    switch (textStyle) {
                    case "normal":
                        frame.textStyle = Typeface.NORMAL;
                        break;
                    case "bold":
                        frame.textStyle = Typeface.BOLD;
                        break;
                    case "italic":
                        frame.textStyle = Typeface.ITALIC;
                        break;
                    default:
                        AssertDebug.fail("Unknown text style: " + textStyle);
                    }
                } break;
                
                case "image_size":
                    frame.topImageSize = parser.getIntValue();
                    break;
                
                case "bottom_image_size":
                    frame.bottomImageSize = parser.getIntValue();
                    break;
                
                default:
                    parseCommon(parser, frame);
            }
        }
        
        return frame;
    }
    
    /**
     * Reads one filter object with a single image and its id, version and size; other fields go to
     * parseCommon.
     */
    private Filter parseFilter(JsonParser parser, long groupId) throws IOException{
        Filter filter = new Filter();
        filter.group = groupId;
        
        while(parser.nextValue() != JsonToken.END_OBJECT){
            String fieldName = parser.getCurrentName();
            switch (fieldName) {
                case "image":
                    filter.imageUrl = parser.getText();
                    break;
                case "image_res_id":
                    filter.imageIdString = parser.getText();
                    break;
                case "image_version":
                    filter.imageVersion = parser.getIntValue();
                    break;
                    
                case "image_size":
                    filter.imageSize = parser.getIntValue();
                    break;
                
                default:
                    parseCommon(parser, filter);
            }
        }
        
        return filter;
    }
    
    /**
     * Collects the integers of the current array in order and unboxes them. Example: [3, 7] gives
     * {3, 7}, and an empty array gives a zero-length array.
     */
    private static int[] parsePackIds(JsonParser parser) throws IOException {
        ArrayList<Integer> packs = new ArrayList<Integer>();
        while(parser.nextValue() != JsonToken.END_ARRAY){
            int packId = parser.getIntValue();
            packs.add(packId);
        }
        
        int[] array = new int[packs.size()];
        for (int i = 0; i < packs.size(); i++) {
            array[i] = packs.get(i);
        }
        return array;
    }
    
    /**
     * Reads one heart object; its "image" fields describe a texture, and "shader" carries encoded
     * shader source.
     */
    private Heart parseHeart(JsonParser parser, long groupId) throws IOException{
        Heart heart = new Heart();
        heart.group = groupId;
        
        while(parser.nextValue() != JsonToken.END_OBJECT){
            String fieldName = parser.getCurrentName();
            switch (fieldName) {
                case "image":
                    heart.textureUrl = parser.getText();
                    break;
                case "image_res_id":
                    heart.resIdString = parser.getText();
                    break;
                case "image_version":
                    heart.textureVersion = parser.getIntValue();
                    break;
                    
                case "heart_type": {
                    String type = parser.getText();
                    // Unrecognised type names leave the heart's type as it was; "flesh" maps to 0
                    // and "stone" to 1.
                    if (type.equals("flesh")) {
                        heart.setType(0);
                    } else if(type.equals("stone")) {
                        heart.setType(1);
                    }
                } break;
                    
                case "shader": {
                    // Jackson's getBinaryValue decodes the base64 text into raw bytes. These are
                    // XORed with SHADER_KEY and then turned into a String with the platform
                    // default charset.
                    byte[] encodedShader = parser.getBinaryValue();
                    byte[] decodedShader = xorWithKey(encodedShader, SHADER_KEY);
                    heart.shaderSrc = new String(decodedShader);
                } break;
                    
                case "image_size":
                    heart.textureSize = parser.getIntValue();
                    break;
                    
                default:
                    parseCommon(parser, heart);
            }
        }
        
        return heart;
    }
    
    /**
     * XORs each byte with the key, cycling the key. Example: with a key of length 4, data byte 5
     * uses key[1]. The output is as long as data, and applying the same key again restores the
     * input.
     */
    private static byte[] xorWithKey(byte[] data, byte[] key) {
        final byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte )( data[i] ^ key[i % key.length]);
        }
        return out;
    }

    
    /**
     * Extends IOException so it can leave parse through the same throws clause; callers can catch
     * it separately to tell "not newer" apart from a read error.
     */
    public static class OldVersionException extends IOException {
    }
}
