/*
 * Asks the server for one user's record through the given HttpClient when the task runs.
 * ApiResponseHandler makes an HTTP status of 400 or above, or a non-zero error_code, fail the
 * task. The data value of the reply becomes the BCUser result.
 */
package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;

/**
 * Loads one user's profile from the server; the result is the parsed user of the reply's data.
 */
public class LoadProfileTask extends CallbackAsyncTask<BCUser> {

    private final long userId;
    private final HttpClient httpClient;

    public LoadProfileTask(long userId, HttpClient httpClient) {
        this.userId = userId;
        this.httpClient = httpClient;
    }

    @Override
    protected BCUser doTask() throws Exception {
        String url = "http://fenririx.mobi/api/v4/users/" + userId;

        DataParser<BCUser> dataParser = new DataParser<BCUser>() {
            @Override
            public BCUser parse(JsonParser parser) throws IOException {
                // The data value reaches this parser only as START_OBJECT or START_ARRAY; any
                // other data is skipped, and then the task returns null.
                return new BCUser(parser);
            }
        };

        ResponseHandler<BCUser> responseHandler = new ApiResponseHandler<BCUser>(dataParser);

        return httpClient.execute(url, responseHandler);
    }

}
