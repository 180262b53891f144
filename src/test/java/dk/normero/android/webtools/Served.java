/*
 * Looks up each answer by the request path alone, so the query never selects an answer. An unknown
 * path gets a 404 with an empty body. start serves the handler on its own HttpServer, but it can
 * also be mounted as the handler of another server's context.
 */
package dk.normero.android.webtools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: answers each path with fixed content and records the requests it gets, as
 * "METHOD path?query" plus headers and body.
 */
public class Served implements HttpHandler {

	public static class Request {
		public String method, uri, body;
		public Map<String, List<String>> headers;
	}

	/**
	 * Synchronized because handle adds requests from the server's thread while the test reads
	 * them.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/**
	 * Maps each path to {Integer status, byte[] body}. A later answer for the same path replaces
	 * the earlier one.
	 */
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	private HttpServer server;

	public Served answer(String path, int status, byte[] body) {
		answers.put(path, new Object[] { status, body });
		return this;
	}

	public Served answer(String path, int status, String body) {
		return answer(path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Serves plain HTTP on a free port of 127.0.0.1 and returns its base URL. */
	public String start() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.uri = exchange.getRequestURI().toString();
		request.headers = exchange.getRequestHeaders();
		request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(request);
		Object[] answer = answers.get(exchange.getRequestURI().getPath());
		if (answer == null) {
			answer = new Object[] { 404, new byte[0] };
		}
		byte[] body = (byte[]) answer[1];
		// A length of 0 selects chunked transfer. Throwing before the exchange is closed leaves
		// the body without its final chunk, so the client sees the stream break.
		if ((Integer) answer[0] < 0) {
			// Status -1: the body's start goes out, then the connection drops.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			throw new IOException("dropped");
		}
		// -1 declares that there is no body. 0 would mean chunked, so empty bodies such as the 404
		// fallback need -1.
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
