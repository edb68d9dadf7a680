package mobi.fenririx.mobile.model.social.facebook;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * One Graph photo read on its own (by post id), with the same fields as a photo of an album.
 */
public class FacebookPhotoItem extends FacebookPhoto {
    private static final long serialVersionUID = 1L;

    public FacebookPhotoItem(JsonParser parser) throws IOException {
        // Adds no fields. All parsing is done by FacebookPhoto.
        super(parser);
    }
}
