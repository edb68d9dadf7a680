package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import mobi.fenririx.common.http.results.JsonResponseHandler;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Response handler for the app's API: an HTTP error status (400 and above) throws before the body
 * is read; otherwise the {"error_code", "data"} envelope is parsed by ResponseParserDefault.
 */
public class ApiResponseHandler<T> extends JsonResponseHandler<T> {

	public ApiResponseHandler() {
		// With no DataParser, error_code is still checked, but data is skipped and the result is
		// null.
		this(new ResponseParserDefault<T>(null));
	}

	public ApiResponseHandler(DataParser<T> dataParser) {
		this(new ResponseParserDefault<T>(dataParser));
	}

	public ApiResponseHandler(ResponseParserDefault<T> responseParser) {
		super(responseParser);
	}

	/**
	 * Runs before the body is parsed, so an HTTP error page is never fed to the JSON parser.
	 */
	@Override
	protected void onResponseRecieved(HttpResponse aResponse) throws IOException {
		StatusLine statusLine = aResponse.getStatusLine();
		if (statusLine.getStatusCode() >= 400) {
			throw new UnexpectedResponseException("HTTP " + statusLine.getStatusCode() + " "
					+ statusLine.getReasonPhrase());
		}
	}
}
