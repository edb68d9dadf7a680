package mobi.fenririx.mobile.model.social.facebook;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One album of the user's Facebook albums list. Serializable because it travels as an intent
 * extra to the album's photo grid.
 */
public class FacebookAlbum implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String name;
    public String coverPhotoId;
    public int count;

    /**
     * Parses object from json parser.
     */
    public FacebookAlbum(JsonParser parser) throws IOException {
        // Expects the parser to be positioned on this object's START_OBJECT and stops at the
        // matching END_OBJECT.
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            // Each call leaves the parser on the last token of the value it read, so nextValue
            // moves to the next field.
            parseValue(parser);
        }
    }

    @Override
    public String toString() {
        return "id = " + id + ", name = " + name + ", count = " + count;
    }

    private void parseValue(JsonParser parser) throws IOException {
        final String key = parser.getCurrentName();

        if (key.equals("id")) {
            id = parser.getText();
        } else if (key.equals("name")) {
            name = parser.getText();
        } else if (key.equals("count")) {
            // getIntValue needs a numeric token; a quoted or null count throws.
            count = parser.getIntValue();
        } else if (key.equals("cover_photo")) {
            // Older Graph versions give the cover photo id as a string, newer ones as an object
            // {"id": ...}.
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                // Reads the nested object to its END_OBJECT so the outer loop resumes at the
                // album's next field.
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    if ("id".equals(parser.getCurrentName())) {
                        coverPhotoId = parser.getText();
                    } else {
                        parser.skipChildren();
                    }
                }
            } else if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                // A string or numeric id. A null cover leaves coverPhotoId null.
                coverPhotoId = parser.getText();
            }
        } else {
            parser.skipChildren();
        }
    }
}
