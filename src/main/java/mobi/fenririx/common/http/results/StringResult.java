/*
 * Returns the whole response body as a String through Utils.inputStreamToString, then closes the
 * stream and entity. The status code is not examined, so error bodies are returned too.
 */
package mobi.fenririx.common.http.results;

import java.io.IOException;
import java.io.InputStream;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class StringResult implements ResponseHandler<String> {

	@Override
	public String handleResponse(HttpResponse aHttpresponse)
			throws IOException {
		final HttpEntity entity = aHttpresponse.getEntity();
		final InputStream input = entity.getContent();
		final String res = Utils.inputStreamToString(input);
		Utils.closeSilently(input);
		Utils.closeSilently(entity);
		return res;
	}

}
