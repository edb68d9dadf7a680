/*
 * Wraps the stream handed to writeTo in a counting filter, so each write goes to the real stream
 * first and then the running byte total goes to the listener. A new counter is made on every
 * writeTo call, so writing the body twice reports from zero again.
 */
package mobi.fenririx.mobile.model.card.post;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports to a listener how many bytes have been written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long bytesSoFar);
    }

    private ProgressListener listener;

    public CountingMultipartEntity() {
        super();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The listener is read only here, so setListener must come before the body is written;
        // with a null listener bytes are still counted but nobody is told.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passes the whole slice on in one call, where FilterOutputStream's default would
            // write it byte by byte, and counts len only once the write has succeeded.
            out.write(b, off, len);
            transferred += len;
            notifyListener();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            notifyListener();
        }

        private void notifyListener() {
            if (listener != null) {
                listener.transferred(transferred);
            }
        }
    }
}
