/*
 * Streams an HTTP response body into a given file and treats any status of 400 or above as
 * failure. Missing parent folders are created. The data is copied through 4096-byte buffers, then
 * flushed and synced to the device before the write counts as successful. On any failure the
 * target file is deleted if it exists, whether it was partly written or already there before.
 */
package mobi.fenririx.common.http.results;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

public class FileResult implements ResponseHandler<Void> {
	
	private final File mFile;
	
	/**
	 * A null file is rejected here, so handleResponse and openStream can use mFile without a
	 * check.
	 */
	public FileResult(File file) {
		if (file == null) {
			throw new IllegalArgumentException();
		}
		mFile =  file;
	}

	@Override
	public Void handleResponse(HttpResponse response) throws IOException {
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		boolean writeSuccess = false;
		HttpEntity entity = null;
		
		try {
			final StatusLine statusLine = response.getStatusLine();
			// Example: a 404 throws IOException "Server error 404" before the body is read. The
			// finally block then deletes any existing file at this path.
			if(statusLine.getStatusCode() >= 400) {
				throw new IOException("Server error " + response.getStatusLine().getStatusCode());
		    }
			
			entity = response.getEntity();
			final InputStream content = entity.getContent();
			
			input = new BufferedInputStream(content, 4096);
			
			final FileOutputStream fileOutput = openStream();
			output = new BufferedOutputStream(fileOutput, 4096);
			Utils.copy(input, output);
			// Flush moves the buffered bytes into fileOutput; sync then asks the system to write
			// them to storage before success is recorded.
			output.flush();
			
			fileOutput.getFD().sync();
			
			writeSuccess = true;
		} finally {
			// Closing output also closes fileOutput underneath it.
			Utils.closeSilently(output);
			Utils.closeSilently(input);
			Utils.closeSilently(entity);
			if (!writeSuccess && mFile.exists()) {
				mFile.delete();
			}
		}
		
		// The result type is Void, so null is the only value returned.
		return null;
	}

	private FileOutputStream openStream() throws IOException {
		final File parentFolder = mFile.getParentFile();
		// Missing parent folders are created; failure to create them fails the download. A folder
		// that a parallel download created meanwhile is not a failure.
		if (!parentFolder.exists()) {
			final boolean created = parentFolder.mkdirs();
			if (!created && !parentFolder.isDirectory()) {
				throw new IOException("Failed to create folder " + parentFolder);
			}
		}
		
		return new FileOutputStream(mFile);
	}
}
