/*
 * Apache HttpClient response handler that streams the body through a Jackson parser into a
 * ResponseParser built around the caller's DataParser. It returns that parser's nextPage value.
 */
package mobi.fenririx.mobile.model.social.instagram;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.fenririx.common.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public class InstagramResponseHandler implements ResponseHandler<String> {


    /**
     * Callback that is given the Jackson parser to read the response data.
     */
    public interface DataParser {
        void parse(JsonParser parser) throws IOException;
    }

    private final ResponseParser responseParser;

    public InstagramResponseHandler(DataParser dataParser) {
        this.responseParser = new ResponseParser(dataParser);
    }

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        final InputStream inputStream = entity.getContent();
        // Reads the body through a 4 KiB buffer; the stream and entity are closed after parsing.
        final BufferedInputStream bufferedInput = new BufferedInputStream(inputStream, 4 * 1024);

        final String nextPage = parseResponse(bufferedInput);

        Utils.closeSilently(bufferedInput);
        Utils.closeSilently(entity);
        return nextPage;
    }

    private String parseResponse(InputStream inputStream) throws IOException {
        JsonParser parser = null;
        try {
            parser = new JsonFactory().createJsonParser(inputStream);
            responseParser.parse(parser);
        } finally {
            // The parser is closed even when parsing throws; nextPage is read only after a full
            // parse.
            if (parser != null)
                parser.close();
        }
        return responseParser.nextPage;
    }

}
