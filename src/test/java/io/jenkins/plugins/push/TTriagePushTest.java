/*
 * Exercises TTriagePush against an in-process HTTP server on a free local port, which records each
 * request as path, Authorization header and body. /auth/token answers with a fixed token JSON, and
 * every other path echoes the request body back. The status field lets a test switch the server to
 * refusals midway. The tests expect authorize to keep the token, refusals and unreachable servers
 * to give false, pushes before authorize to send nothing, and a refused push to be logged at
 * SEVERE.
 */
package io.jenkins.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.jenkins.plugins.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TTriagePushTest {
	/**
	 * A thread-safe list is needed because the handler runs on the server's dispatcher thread
	 * while the test thread reads the list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so that a change made on the test thread is seen by the handler thread.
	 */
	private volatile int status = 200;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
			byte[] answer = (path.equals("/auth/token") ? "{\"accessToken\":\"abc\",\"tokenType\":\"Bearer\"}" : body).getBytes("UTF-8");
			// A length of -1 tells HttpServer that no body follows, so a refusal carries an empty
			// response.
			exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
			exchange.getResponseBody().write(status == 200 ? answer : new byte[0]);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void authorizeKeepsTheToken() {
		TTriagePush triagePush = new TTriagePush("my-client", "my-secret", url);

		assertTrue(triagePush.authorize());
		assertTrue(triagePush.isAuthorized());
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).startsWith("/auth/token "));
		assertTrue(requests.get(0).contains("\"clientId\":\"my-client\""));
		assertTrue(requests.get(0).contains("\"secretId\":\"my-secret\""));
	}

	@Test
	public void authorizeFailsWhenRefusedOrUnreachable() {
		status = 401;
		TTriagePush refused = new TTriagePush("my-client", "wrong", url);

		assertFalse(refused.authorize());
		assertFalse(refused.isAuthorized());

		// With the server stopped, the next authorize hits a closed port, which covers the
		// unreachable case.
		server.stop(0);

		assertFalse(new TTriagePush("my-client", "my-secret", url).authorize());
	}

	@Test(timeout = 10000)
	public void pushSendsEachBuildWithTheTokenOnceAuthorized() {
		TTriagePush triagePush = new TTriagePush("my-client", "my-secret", url);

		triagePush.push(new Data("main-view", "nightly", 40));
		// No request reaches the server, so a push made before authorize sends nothing.
		assertTrue(requests.isEmpty());

		triagePush.authorize();
		for (int build = 41; build <= 43; build++) {
			triagePush.push(new Data("main-view", "nightly", build));
		}

		// One token request plus three pushes makes four, so build b sits at index b - 40; for
		// example, build 41 is at index 1.
		assertEquals(4, requests.size());
		for (int build = 41; build <= 43; build++) {
			assertEquals("/v1/build/push Bearer abc {\"viewName\":\"main-view\",\"jobName\":\"nightly\",\"buildNumber\":" + build + "}",
					requests.get(build - 40));
		}
	}

	@Test
	public void refusedPushIsLoggedAsAnError() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger.getLogger(TTriagePush.class.getName()).addHandler(handler);
		TTriagePush triagePush = new TTriagePush("my-client", "my-secret", url);

		triagePush.authorize();
		status = 401;
		triagePush.push(new Data("main-view", "nightly", 41));
		// StreamHandler buffers its output, so it must be flushed before the captured log can be
		// read.
		handler.flush();

		assertTrue(log.toString().contains("SEVERE: Error pushing data: Push refused: HTTP/1.1 401 Unauthorized"));
		assertFalse(log.toString().contains("Data pushed"));
	}
}
