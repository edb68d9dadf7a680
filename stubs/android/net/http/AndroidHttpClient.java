// Stand-in for the Android framework class android.net.http.AndroidHttpClient, which was removed
// from the SDK (android-all 35 has no copy): only getUngzippedContent, the one member this app calls.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * The entity's content, gunzipped when its Content-Encoding names gzip; null when the entity
     * has no content.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null) {
            return null;
        }
        Header header = entity.getContentEncoding();
        // Any case of gzip matches here; the framework's check is case-sensitive.
        if (header != null && header.getValue() != null && header.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(responseStream);
        }
        return responseStream;
    }
}
