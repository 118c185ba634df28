/*
 * Before each test, a JDK HttpServer is started on a free loopback port. It records each request's
 * fields into seen and answers 200 with "reply to <path>", except for /moved, which answers 302
 * with a Location header. Each test builds a RESTRequest, sends it through RESTRequestExecutor,
 * and checks both the returned response and what the server recorded.
 */
package com.solbevex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * RESTRequest as RESTRequestExecutor sends it, seen from a local HTTP server: a GET's query, a POST's
 * form body, a POST's raw body, and a redirect that is not followed.
 */
public class RESTRequestExecutorTest {

	private HttpServer server;
	private String base;
	/** Per request: method, path, raw query, Content-Type, User-Agent, body. */
	private final List<String[]> seen = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The body is read in full before replying. A GET carries none, so its recorded body
			// is "".
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The handler runs on the server's thread while the test reads seen from its own
			// thread.
			synchronized (seen) {
				seen.add(new String[] { ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("User-Agent"), body });
			}
			int status = 200;
			if (ex.getRequestURI().getPath().equals("/moved")) {
				ex.getResponseHeaders().set("Location", base + "/elsewhere");
				status = 302;
			}
			byte[] reply = ("reply to " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			// A positive length fixes Content-Length, so even the 302 carries its "reply to
			// /moved" body.
			ex.sendResponseHeaders(status, reply.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
		// The base URL is built after start, once the real port is known; the /moved handler reads
		// it at request time.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsEncodedParametersAsQuery() throws Exception {
		RESTRequest req = new RESTRequest(base + "/list.php");
		req.addParameter("q", "list");
		req.addParameter("appName", "BabelTen 2.0&co");
		req.setUserAgent("Trustive");

		assertEquals("reply to /list.php", RESTRequestExecutor.execute(req));
		String[] r = seen.get(0);
		assertEquals("GET", r[0]);
		// Parameters keep the order they were added in. In "BabelTen 2.0&co" the space becomes "+"
		// and "&" becomes "%26", so the value cannot split the query.
		assertEquals("q=list&appName=BabelTen+2.0%26co", r[2]);
		assertEquals("Trustive", r[4]);
		assertEquals("", r[5]);
	}

	@Test
	public void postSendsFormBodyOrRawBody() throws Exception {
		RESTRequest form = new RESTRequest(base + "/login");
		form.isMethodPOST(true);
		form.addParameter("UserName", "partner/user");
		form.addParameter("Password", "p&ss w");
		RESTResponse resp = RESTRequestExecutor.completeExecute(form);
		assertEquals(200, resp.getRespCode());
		assertEquals("reply to /login", resp.getBody());

		String json = "{\"header\":{\"event\":\"LOGIN\"},\"payload\":{\"ssid\":\"Caffè Città\"},\"checksum\":\"a b\"}";
		RESTRequest raw = new RESTRequest(base + "/log.php");
		raw.isMethodPOST(true);
		// With an empty parameter name, the value is expected to be sent verbatim as the body, not
		// form-encoded: the spaces and accented letters arrive unchanged.
		raw.addParameter("", json);
		RESTRequestExecutor.completeExecute(raw);

		String[] f = seen.get(0);
		assertEquals("POST", f[0]);
		// A null raw query shows that the POST's parameters went into the body only, not into the
		// URL.
		assertNull(f[2]);
		assertEquals("application/x-www-form-urlencoded", f[3]);
		assertEquals("UserName=partner%2Fuser&Password=p%26ss+w", f[5]);
		String[] r = seen.get(1);
		assertEquals("POST", r[0]);
		assertEquals(json, r[5]);
	}

	@Test
	public void redirectIsReturnedNotFollowed() throws Exception {
		RESTResponse resp = RESTRequestExecutor.completeExecute(new RESTRequest(base + "/moved"));

		assertEquals(302, resp.getRespCode());
		assertEquals(base + "/elsewhere", resp.getHeaderFields().get("Location").get(0));
		assertEquals("reply to /moved", resp.getBody());
		// Exactly one recorded request proves the executor returned the 302 as it came and never
		// requested /elsewhere.
		assertEquals(1, seen.size());
	}
}
