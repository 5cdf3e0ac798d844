package devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web: an HTTP server on 127.0.0.1 (port: setting web.port, 8480) that takes
 * POSTed JSON documents at /orders from a caller with an Authorization header, keeps them, and
 * answers with the id it gives each and what it read; a request without authorization gets 401,
 * a body that is no JSON object 400, another path 404. The hosts that the internet probe tries
 * (settings checkInternet.host, checkInternet.host2) are this machine unless set otherwise.
 */
public final class WebServer {
	private static final List<JsonObject> ORDERS = new ArrayList<>();
	private static boolean started;

	private WebServer() {
	}

	public static synchronized void attach() {
		System.setProperty("checkInternet.host", System.getProperty("checkInternet.host", "127.0.0.1"));
		System.setProperty("checkInternet.host2", System.getProperty("checkInternet.host2", "127.0.0.1"));
		ORDERS.clear();
		if (!started) {
			started = true;
			Thread thread = new Thread(WebServer::listen, "web server");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private static void listen() {
		int port = Integer.getInteger("web.port", 8480);
		long end = System.currentTimeMillis() + 120_000;
		while (true) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
				server.createContext("/", WebServer::handle);
				server.start();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					System.out.println("web: port " + port + " stays taken, giving up");
					return;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		System.out.println("web: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Authorization: "
				+ auth + " " + body);
		int status;
		String answer;
		if (!exchange.getRequestURI().getPath().equals("/orders") || !exchange.getRequestMethod().equals("POST")) {
			status = 404;
			answer = "{\"error\":\"no such resource\"}";
		} else if (auth == null || auth.isEmpty()) {
			status = 401;
			answer = "{\"error\":\"authorization required\"}";
		} else {
			JsonObject order;
			try {
				order = JsonParser.parseString(body).getAsJsonObject();
			} catch (RuntimeException e) {
				order = null;
			}
			if (order == null) {
				status = 400;
				answer = "{\"error\":\"not a JSON object\"}";
			} else {
				synchronized (WebServer.class) {
					ORDERS.add(order);
					JsonObject reply = new JsonObject();
					reply.addProperty("id", ORDERS.size());
					reply.add("order", order);
					status = 200;
					answer = reply.toString();
				}
			}
		}
		System.out.println("web: " + status + " " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
