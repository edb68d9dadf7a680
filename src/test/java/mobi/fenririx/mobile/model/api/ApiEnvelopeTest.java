/*
 * Checks ApiResponseHandler, which reads a reply wrapped as error_code plus data and hands the
 * data object to a LogInResponseParser. A JDK HttpServer on a free loopback port serves five fixed
 * replies, and get() fetches one through the HttpClient that AppImpl shares across the app. get()
 * returns the parser, so the tests read what it took in or catch what the handler threw.
 */
package mobi.fenririx.mobile.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.LogInResponseParser;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's {"error_code", "data"} envelope, read through the app's shared HttpClient. */
@RunWith(RobolectricTestRunner.class)
public class ApiEnvelopeTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException, ReflectiveOperationException {
		AppSingletons.reset();
		// Port 0 lets the system pick a free port; base is built from the actual port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The extra array and the trailing more object check that fields other than data's own are
		// skipped, nested values included.
		reply("/ok", 200, "{\"error_code\":0,\"data\":{\"user_id\":42,\"extra\":[1,{\"a\":2}],\"status\":\"new\"},\"more\":{}}");
		// error_code comes after data here, so the error is raised even though data was read
		// first.
		reply("/refused", 200, "{\"data\":{\"user_id\":42},\"error_code\":7}");
		// A valid body with status 500: the HTTP status alone must cause the failure.
		reply("/broken", 500, "{\"error_code\":0,\"data\":{\"user_id\":42}}");
		reply("/list", 200, "{\"error_code\":0,\"data\":[42]}");
		reply("/empty", 200, "");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void reply(String path, int status, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once without waiting for exchanges to finish.
		server.stop(0);
	}

	private LogInResponseParser get(String path) throws IOException {
		LogInResponseParser dataParser = new LogInResponseParser();
		HttpClient client = AppImpl.from(RuntimeEnvironment.getApplication()).httpClient();
		// The handler's own result is dropped; the parser holds what was read.
		client.client().execute(new HttpGet(base + path), new ApiResponseHandler<Void>(dataParser));
		return dataParser;
	}

	@Test
	public void dataGoesToTheDataParserAndOtherFieldsAreSkipped() throws IOException {
		LogInResponseParser reply = get("/ok");
		assertEquals(42, reply.userId);
		assertEquals("new", reply.status);
		// An empty body gives no data and no error.
		assertEquals(0, get("/empty").userId);
	}

	@Test
	public void errorCodeHttpErrorAndDataParserFailuresThrow() throws IOException {
		try {
			get("/refused");
			fail("error_code 7 accepted");
		} catch (UnexpectedResponseException expected) {
		}
		try {
			get("/broken");
			fail("HTTP 500 accepted");
		} catch (UnexpectedResponseException expected) {
		}
		// The data parser's own exception reaches the caller unchanged.
		try {
			get("/list");
			fail("array data accepted");
		} catch (UnexpectedResponseException expected) {
			// The message comes from the data parser, passed through unchanged.
			assertEquals("Expected start object", expected.getMessage());
		}
	}
}
