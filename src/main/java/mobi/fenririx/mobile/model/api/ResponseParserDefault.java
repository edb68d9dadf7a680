package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import mobi.fenririx.common.http.results.JsonResponseHandler;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Walks the API envelope {"error_code": int, "data": ...}. The data value goes to the DataParser
 * (or is skipped when there is none), and a non-zero error_code throws. IOExceptions from the
 * DataParser pass through unchanged. An empty body gives null.
 */
public class ResponseParserDefault<T> implements JsonResponseHandler.Parser<T> {

	private final DataParser<T> dataParser;

	public ResponseParserDefault(DataParser<T> dataParser) {
		this.dataParser = dataParser;
	}

	@Override
	public T parse(JsonParser parser) throws IOException {
		// Null means the stream ended before any token, which is an empty body.
		JsonToken token = parser.nextToken();
		if (token == null) {
			return null;
		}
		if (token != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("Expected an object, got " + token);
		}

		T result = null;
		int errorCode = 0;
		// nextValue steps past each field name onto its value, so getCurrentName gives the field
		// and getCurrentToken the value's first token.
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			JsonToken current = parser.getCurrentToken();
			if ("error_code".equals(fieldName)) {
				errorCode = parser.getValueAsInt();
			} else if ("data".equals(fieldName) && dataParser != null
					&& (current == JsonToken.START_OBJECT || current == JsonToken.START_ARRAY)) {
				result = dataParser.parse(parser);
			} else {
				// On an object or array this skips to the matching end token. On a scalar it does
				// nothing, which covers a scalar or null data too, and result stays null.
				parser.skipChildren();
			}
		}

		// Checked only after the whole object is read, so error_code may come before or after
		// data. Data already parsed is dropped when the code is non-zero.
		if (errorCode != 0) {
			throw new UnexpectedResponseException("API error_code " + errorCode);
		}
		return result;
	}
}
