/*
 * Adapts a caller-supplied Parser to a ResponseHandler. The body is un-gzipped when needed,
 * buffered, and handed to a Jackson JsonParser, and whatever the Parser returns becomes the
 * result. Subclasses can look at the response in onResponseRecieved before the body is read, for
 * instance to throw on a status code.
 */
package mobi.fenririx.common.http.results;

import android.net.http.AndroidHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public class JsonResponseHandler<T> implements ResponseHandler<T> {

	public interface Parser<T> {
		T parse(JsonParser parser) throws IOException;
	}
	
	private final Parser<T> responseParser;

	/**
	 * The static factory lets the type T be inferred from the parser argument.
	 */
	public static <T> JsonResponseHandler<T> create(Parser<T> aParser) {
		return new JsonResponseHandler<T>(aParser);
	}

	public JsonResponseHandler(Parser<T> aResponseParser) {
		responseParser = aResponseParser;
	}

	@Override
	public T handleResponse(HttpResponse aResponse) throws IOException {
		onResponseRecieved(aResponse);
		
		final HttpEntity entity = aResponse.getEntity();
		
		// This returns a gzip-decoding stream when the entity's Content-Encoding is gzip, and the
		// raw content otherwise.
		final InputStream ungzipped = AndroidHttpClient.getUngzippedContent(entity);
		final BufferedInputStream input = new BufferedInputStream(ungzipped, 4096);
		
		final T ret = parseResponse(input);
		
		// These closes run only when parsing returns normally. If the Parser throws, only the
		// JsonParser is closed, in parseResponse's finally.
		Utils.closeSilently(input);
		Utils.closeSilently(entity);
		return ret;
	}
	
	protected void onResponseRecieved(HttpResponse aResponse) throws IOException {
		//override this if you need to do something before parsing the response
	}

	protected final T parseResponse(InputStream aInputStream)
			throws IOException {
		JsonParser parser = null;
		try {
			parser = new JsonFactory().createJsonParser(aInputStream);
			return responseParser.parse(parser);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}
}
