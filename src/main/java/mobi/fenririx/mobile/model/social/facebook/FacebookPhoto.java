/*
 * Builds a photo record from a Jackson token stream by reading one JSON object field by field.
 * Known scalar keys fill the public fields, the images array becomes an ImageInfo array, and any
 * other key is skipped whole. The constructor drives the loop, parseValue handles each field, and
 * parseImages with parseImage read the nested list.
 */
package mobi.fenririx.mobile.model.social.facebook;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FacebookPhoto implements Serializable {
    private static final long serialVersionUID = 1L;
    public ImageInfo[] images;
    public String id;
    public int position;
    public String name;
    public String source;
    public String picture;

    /**
     * Parses object from json parser.
     */
    public FacebookPhoto(JsonParser parser) throws IOException {
        // The parser must already be inside the photo object. nextValue steps to each field value,
        // and the loop stops at the object's own END_OBJECT because nested values are either
        // consumed or skipped in parseValue.
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            parseValue(parser);
        }
    }

    @Override
    public String toString() {
        return "id = " + id + ", position = " + position + ", name = " + name;
    }

    private void parseValue(JsonParser parser) throws IOException {
        final String key = parser.getCurrentName();

        if (key.equals("id")) {
            id = parser.getText();
        } else if (key.equals("name")) {
            name = parser.getText();
        } else if (key.equals("picture")) {
            picture = parser.getText();
        } else if (key.equals("source")) {
            source = parser.getText();
        } else if (key.equals("position")) {
            // A field missing from the JSON keeps its default, so position stays 0 and the strings
            // stay null.
            position = parser.getIntValue();
        } else if (key.equals("images")) {
            images = parseImages(parser);

        } else {
            // Skipping an unknown object or array moves past its matching end token. Without this,
            // a nested END_OBJECT, such as one inside a tags value, would end the constructor's
            // loop early.
            parser.skipChildren();
        }
    }

    private static ImageInfo[] parseImages(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_ARRAY)
            throw new UnexpectedResponseException("Expected start array");

        final ArrayList<ImageInfo> imagesList = new ArrayList<ImageInfo>();
        // Each element is read as an object. An empty array gives a zero-length result, and three
        // entries give three ImageInfo in response order.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            final ImageInfo imageInfo = parseImage(parser);
            imagesList.add(imageInfo);
        }

        final ImageInfo[] imagesArray = new ImageInfo[imagesList.size()];
        imagesList.toArray(imagesArray);
        return imagesArray;
    }

    private static ImageInfo parseImage(JsonParser parser) throws IOException {
        final ImageInfo imageInfo = new ImageInfo();

        while (parser.nextValue() != JsonToken.END_OBJECT) {
            final String key = parser.getCurrentName();

            if (key.equals("width")) {
                imageInfo.width = parser.getIntValue();
            } else if (key.equals("height")) {
                imageInfo.height = parser.getIntValue();
            } else if (key.equals("source")) {
                // The JSON source key is stored as url; a missing width or height stays 0.
                imageInfo.url = parser.getText();
            } else {
                parser.skipChildren();
            }
        }

        return imageInfo;
    }
}
