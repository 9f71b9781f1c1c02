/*
 * Drives RequestDataTask against an HttpServer on loopback that records each request as "METHOD
 * URI body" in seen and answers a JSON success body, or no body when the path ends in "empty".
 * Recorder logs the BaseHandler callbacks in order, and waitFor polls while idling the main looper
 * so the handler's messages get delivered.
 */
package com.dalnovex.tiaohuo.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnovex.tiaohuo.BaseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestDataTaskTest {
	private HttpServer server;
	private String base;
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the real one once the server
		// is bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
			synchronized (seen) {
				seen.add(line.trim());
			}
			byte[] reply = exchange.getRequestURI().getPath().endsWith("empty") ? new byte[0]
					: "{\"type\":\"success\"}".getBytes(StandardCharsets.UTF_8);
			// In HttpServer a length of -1 means no body at all, whereas 0 would mean a chunked
			// body.
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Records the BaseHandler callbacks in order. */
	static class Recorder extends BaseHandler {
		final List<String> calls = new ArrayList<String>();

		protected void handleConnect() {
			calls.add("connect");
		}

		protected void handleSuccess(String message) {
			calls.add("success " + message);
		}

		protected void handleFail() {
			calls.add("fail");
		}
	}

	static void waitFor(Recorder r, int count) throws InterruptedException {
		// At most 500 rounds of 10 ms; on timeout it returns quietly and the assertion then shows
		// which calls did arrive.
		for (int i = 0; i < 500 && r.calls.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void getSendsParamsInQueryAndHandsBodyToSuccess() throws Exception {
		Recorder r = new Recorder();
		RequestDataTask task = new RequestDataTask(base + "ajax/lbs/update.jhtml", r);
		task.setParam("lat", "30.5");
		task.setParam("q", "a b&c=d 杭州");
		new RequestManage().addRequest(task);
		waitFor(r, 2);
		assertEquals("[connect, success {\"type\":\"success\"}]", r.calls.toString());
		// Spaces become '+', '&' and '=' are escaped and the Chinese text is UTF-8
		// percent-encoded; q precedes lat although set later, so the task's own parameter order is
		// pinned.
		assertEquals("[GET /ajax/lbs/update.jhtml?q=a+b%26c%3Dd+%E6%9D%AD%E5%B7%9E&lat=30.5]", seen.toString());
	}

	@Test
	public void postSendsFormAndEmptyBodyIsFailure() throws Exception {
		Recorder r = new Recorder();
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, base + "empty", r);
		task.setParameter("name", "a");
		task.setParameter("name", "b");
		// Run directly through execute rather than RequestManage, covering the task on its own.
		task.execute();
		waitFor(r, 2);
		assertEquals("[connect, fail]", r.calls.toString());
		// Both values of the repeated name are sent, and the empty reply still comes after connect
		// as a fail.
		assertEquals("[POST /empty name=a&name=b]", seen.toString());
	}
}
