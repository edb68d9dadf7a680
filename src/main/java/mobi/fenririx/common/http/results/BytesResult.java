/*
 * Reads a whole HTTP response body into a byte array, 4096 bytes at a time, as a ResponseHandler.
 * The status code is not examined, so the body of an error response is returned the same way.
 */
package mobi.fenririx.common.http.results;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.ByteArrayBuffer;

public class BytesResult implements ResponseHandler<byte[]> {

	@Override
	public byte[] handleResponse(HttpResponse aHttpresponse)
			throws IOException {
		final HttpEntity entity = aHttpresponse.getEntity();
		final InputStream input = entity.getContent();
		final BufferedInputStream stream = new BufferedInputStream(input, 4096);
		
		// The buffer starts at 200 bytes and grows as each chunk is appended.
		final ByteArrayBuffer baf = new ByteArrayBuffer(200);
		final byte[] current = new byte[4096];
		int lengthRead;
		
		while (true) {
			lengthRead = stream.read(current);
			if (lengthRead == -1) {
				break;
			}

			// This check runs after each successful read. Thread.interrupted() clears the flag.
			// The chunk just read is dropped, and the caller receives InterruptedIOException, a
			// subtype of IOException.
			if (Thread.interrupted()) { // stop reading once the thread has been interrupted
				input.close(); // close all our streams  
				stream.close();
				throw new InterruptedIOException();
			}

			baf.append(current, 0, lengthRead); // buffering
		}
		
		stream.close();
		Utils.closeSilently(entity);
		return baf.toByteArray();
	}

}
