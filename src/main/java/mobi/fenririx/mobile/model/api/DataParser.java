package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the "data" value of an API reply. parse is called with the parser on the first token of
 * that value (START_OBJECT or START_ARRAY) and must leave it on the matching end token.
 */
public interface DataParser<T> {
	/**
	 * Must consume the whole value; otherwise the envelope walk resumes inside it and reads its
	 * fields as envelope fields.
	 */
	T parse(JsonParser parser) throws IOException;
}
