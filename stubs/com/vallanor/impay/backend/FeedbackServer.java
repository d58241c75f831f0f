package com.vallanor.impay.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the feedback server the suggestion screen posts to, which cannot be had here: it
 * keeps every form it receives on /api/ and answers 200, or 400 where the form has no content.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.vallanor.impay.backend.FeedbackServer [-Dexec.args=PORT]
 */
public class FeedbackServer {
	public static final int DEFAULT_PORT = 8342;
	private final HttpServer server;
	private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private FeedbackServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** Starts a server on the loopback port, 0 for a free one. */
	public static FeedbackServer start(int port) throws Exception {
		return new FeedbackServer(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	/** The forms received so far, oldest first. */
	public List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(received);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		FeedbackServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Feedback server stand-in listening at " + s.getUrl());
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		boolean ok = form.get("content") != null && form.get("content").length() > 0;
		if (ok) {
			received.add(form);
			System.out.println("Feedback from " + form.get("mobile_no") + ": " + form.get("content"));
		}
		byte[] answer = (ok ? "{\"status\":\"ok\"}" : "{\"status\":\"no content\"}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
		OutputStream os = exchange.getResponseBody();
		os.write(answer);
		os.close();
	}
}
