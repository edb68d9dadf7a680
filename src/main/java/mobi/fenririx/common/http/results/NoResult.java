package mobi.fenririx.common.http.results;

import java.io.IOException;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Discards the response body, freeing the connection, and returns null whatever the status.
 */
public class NoResult implements ResponseHandler<Void> {

	@Override
	public Void handleResponse(HttpResponse aResponse) throws IOException {
		// The body is never read, but closing it still lets the connection be reused.
		Utils.closeSilently(aResponse.getEntity());
		// The status is not checked, so error replies look the same as successes.
		return null;
	}
}
