package com.quavivik.stubs.batch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the batch job server, which runs jobs on other machines and is not rebuilt
 * here. It keeps each job request it is sent and runs nothing.
 * POST /api/v1/job/{name}/run (header private-token) keeps the job name and the posted items;
 * GET /api/v1/job/request/{id} gives the status of a kept request.
 * Run on its own: java com.quavivik.stubs.batch.BatchJobServer PORT TOKEN
 */
public class BatchJobServer {
	public static final String STATUS = "REQUESTED";

	private final HttpServer server;
	private final String token;
	private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();

	public BatchJobServer(int port, String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/job/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new BatchJobServer(Integer.parseInt(args[0]), args[1]).start();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The kept request: "job" (the job name) and "items" (the posted array); null for an unknown id.
	 */
	public JSONObject getRequest(String reqId) {
		return requests.get(reqId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		// /api/v1/job/{name}/run
		if ("POST".equals(method) && path.length == 6 && "run".equals(path[5])) {
			JSONObject result = new JSONObject();
			if (!token.equals(exchange.getRequestHeaders().getFirst("private-token"))) {
				result.put("dev_message", "invalid private-token");
				reply(exchange, 401, new JSONObject().put("status", new JSONObject().put("result", result)));
				return;
			}
			JSONArray items = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String reqId = UUID.randomUUID().toString();
			requests.put(reqId, new JSONObject().put("job", path[4]).put("items", items).put("status", STATUS));
			result.put("dev_message", "success").put("reqId", reqId);
			reply(exchange, 200, new JSONObject().put("status", new JSONObject().put("result", result)));
		// /api/v1/job/request/{id}
		} else if ("GET".equals(method) && path.length == 6 && "request".equals(path[4])) {
			JSONObject request = requests.get(path[5]);
			if (request == null) {
				reply(exchange, 404, new JSONObject().put("dev_message", "request not found"));
			} else {
				reply(exchange, 200, new JSONObject().put("vo", new JSONObject().put("reqId", path[5]).put("status", request.get("status"))));
			}
		} else {
			reply(exchange, 404, new JSONObject().put("dev_message", "not found"));
		}
	}

	private void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
