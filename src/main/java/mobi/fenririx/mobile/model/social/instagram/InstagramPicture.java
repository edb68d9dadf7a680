package mobi.fenririx.mobile.model.social.instagram;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One media item of the user's Instagram feed: its id and the URLs of its thumbnail and of its
 * standard resolution image.
 */
public class InstagramPicture {
    public String id;
    public String thumbnail;
    public String standardResolution;

    /**
     * Expects the parser on the item's START_OBJECT and consumes it up to its END_OBJECT.
     */
    public InstagramPicture(JsonParser parser) throws IOException {
        // Unknown fields, nested ones included, are skipped whole, so the loop stays at this
        // object's depth.
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            final String key = parser.getCurrentName();
            if ("id".equals(key)) {
                id = parser.getText();
            } else if ("images".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                // Sizes other than thumbnail and standard_resolution are skipped. A missing size
                // leaves its field null.
                parseImages(parser);
            } else {
                parser.skipChildren();
            }
        }
    }

    private void parseImages(JsonParser parser) throws IOException {
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            final String key = parser.getCurrentName();
            if ("thumbnail".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                // Each size object is read to its END_OBJECT, so the loop resumes at the next
                // size.
                thumbnail = parseImageUrl(parser);
            } else if ("standard_resolution".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                standardResolution = parseImageUrl(parser);
            } else {
                parser.skipChildren();
            }
        }
    }

    private static String parseImageUrl(JsonParser parser) throws IOException {
        // Stays null when the size object has no url.
        String url = null;
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            if ("url".equals(parser.getCurrentName())) {
                url = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        return url;
    }
}
