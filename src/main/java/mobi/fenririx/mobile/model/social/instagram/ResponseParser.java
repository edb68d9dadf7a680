/*
 * Reads an Instagram reply in one pass, handling each top-level field as it comes: meta is
 * checked, pagination's next_url is kept, and data goes to the data parser. Meta is checked where
 * it appears, so data placed before it is already parsed when a bad code throws. nextPage stays on
 * the instance for the caller to read after parse returns.
 */
package mobi.fenririx.mobile.model.social.instagram;

import java.io.IOException;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Walks an Instagram API envelope {"meta":{"code":...},"pagination":{"next_url":...},"data":...}:
 * data goes to the data parser (or is skipped without one), next_url is kept in nextPage, and a
 * meta code other than 200 throws.
 */
class ResponseParser {
    private final InstagramResponseHandler.DataParser dataParser;
    String nextPage;

    ResponseParser(InstagramResponseHandler.DataParser dataParser) {
        this.dataParser = dataParser;
    }

    void parse(JsonParser parser) throws IOException {
        // An empty body, where nextToken gives null, fails here too, whereas ResponseParserDefault
        // returns null for one.
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw new UnexpectedResponseException("Expected start object");
        }
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            final String key = parser.getCurrentName();
            if ("meta".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                parseMeta(parser);
            } else if ("pagination".equals(key) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    if ("next_url".equals(parser.getCurrentName())) {
                        nextPage = parser.getText();
                    } else {
                        parser.skipChildren();
                    }
                }
            } else if ("data".equals(key) && dataParser != null) {
                // Unlike meta and pagination, data is passed on whatever its token type, so the
                // data parser must handle that token and leave the parser on the value's last
                // token.
                dataParser.parse(parser);
            } else {
                parser.skipChildren();
            }
        }
    }

    private static void parseMeta(JsonParser parser) throws IOException {
        // Starts at 0, so a meta object with no code counts as an error.
        int code = 0;
        String errorType = null;
        String errorMessage = null;
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            final String key = parser.getCurrentName();
            if ("code".equals(key)) {
                code = parser.getValueAsInt();
            } else if ("error_type".equals(key)) {
                errorType = parser.getText();
            } else if ("error_message".equals(key)) {
                errorMessage = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        if (code != 200) {
            // Missing error_type or error_message show as "null" in the message, e.g. "Instagram
            // error 400: null, null".
            throw new UnexpectedResponseException("Instagram error " + code + ": " + errorType + ", " + errorMessage);
        }
    }
}
