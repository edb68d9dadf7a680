/*
 * Runs HttpClient against a local JDK HTTP server to check that the string, JSON and file result
 * handlers read bodies, that gzip responses are decoded, that a User-Agent and the right method
 * are sent, and that an error status makes a file download fail. A fresh server is started before
 * each test on a free port and stopped after it. The server records the last request's User-Agent
 * and method so the tests can check what the client sent.
 */
package mobi.fenririx.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.common.http.results.StringResult;

import org.codehaus.jackson.JsonToken;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	private HttpServer server;
	private String base;
	private String lastUserAgent;
	private String lastMethod;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single handler serves every path: it replies with the path as JSON, answers 404 for
		// paths starting with /missing, and gzips the body for paths starting with /gzip.
		server.createContext("/", exchange -> {
			lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			lastMethod = exchange.getRequestMethod();
			final String path = exchange.getRequestURI().getPath();
			byte[] body = ("{\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
			int status = path.startsWith("/missing") ? 404 : 200;
			if (path.startsWith("/gzip")) {
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				// Closing the gzip stream first writes its trailer, so the byte array is complete.
				try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
					gzip.write(body);
				}
				body = packed.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// The declared length is that of the body actually sent, compressed for /gzip.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private HttpClient client() {
		return new HttpClient(RuntimeEnvironment.getApplication());
	}

	@Test
	public void stringResultReadsTheBodyAndSendsTheUserAgent() throws IOException {
		assertEquals("{\"path\":\"/text\"}", client().execute(base + "/text", new StringResult()));
		assertTrue(lastUserAgent, lastUserAgent.contains(" for Android/"));
	}

	@Test
	public void jsonHandlerParsesGzippedAndPlainBodies() throws IOException {
		// Returns the last string value in the body, which is the echoed path.
		JsonResponseHandler.Parser<String> pathParser = parser -> {
			String value = null;
			while (parser.nextToken() != null) {
				if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					value = parser.getText();
				}
			}
			return value;
		};
		// The gzip path yields the same kind of value as the plain one, so the handler must have
		// decoded the compressed body.
		assertEquals("/gzip/a", client().execute(base + "/gzip/a", JsonResponseHandler.create(pathParser)));
		assertEquals("/plain", client().execute(base + "/plain", JsonResponseHandler.create(pathParser)));
	}

	@Test
	public void fileResultWritesTheBodyAndRefusesAnErrorStatus() throws IOException {
		File dir = Files.createTempDirectory("http").toFile();
		// The sub directory doesn't exist yet, so the file is written only if FileResult creates
		// it.
		File target = new File(dir, "sub/file.json");
		client().execute(base + "/file", new FileResult(target));
		assertEquals("{\"path\":\"/file\"}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

		File refused = new File(dir, "missing.json");
		try {
			client().execute(base + "/missing", new FileResult(refused));
			fail();
		} catch (IOException expected) {
			// The 404 throws IOException and leaves no file behind.
			assertFalse(refused.exists());
		}
	}

	@Test
	public void postAndDeleteWithoutHandlerDiscardTheBody() throws IOException {
		// No handler is passed, so only the method the server saw is checked.
		client().executePost(base + "/post");
		assertEquals("POST", lastMethod);
		client().executeDelete(base + "/delete");
		assertEquals("DELETE", lastMethod);
	}
}
