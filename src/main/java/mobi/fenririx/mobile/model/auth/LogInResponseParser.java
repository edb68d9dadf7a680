package mobi.fenririx.mobile.model.auth;

import java.io.IOException;

import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the data object of a login reply: the user id (0 when the reply names none) and the
 * status.
 */
public class LogInResponseParser implements DataParser<Void> {

	/**
	 * The results are kept in these fields. parse always returns null.
	 */
	public long userId;
	public String status;

	@Override
	public Void parse(JsonParser parser) throws IOException {
		// ResponseParserDefault also calls this on START_ARRAY, and an array is rejected here.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("Expected start object");
		}
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			if ("user_id".equals(key)) {
				userId = parser.getValueAsLong();
			} else if ("status".equals(key)) {
				status = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return null;
	}

}
