/*
 * STAND-IN for the servers the SDK talks to, which cannot be had here: the map file server that the
 * engine downloads from (setMapWebUrl), the web API that WebService asks (GET /events/{id}.json,
 * GET /booths.json?map={floorId}) and the stats server that SdkStatsReporter posts to (/applogs.json).
 * One com.sun.net.httpserver server on this machine's loopback address at an ephemeral port. It
 * answers from the map files ({id}.json, the engine stand-in's format) in one folder and records the
 * reports it receives. A path it does not serve gets a web server's HTML error page.
 */
package com.evlabex.indoor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {
	private final File mapDir;
	private final HttpServer server;
	/** the form fields of each stats report received */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public LocalServer(File mapDir) throws IOException {
		this.mapDir = mapDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		String type = "application/json";
		try {
			if (exchange.getRequestMethod().equals("POST") && path.equals("/applogs.json")) {
				reports.add(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				status = 201;
				body = "{}".getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/\\d+\\.json")) {
				body = Files.readAllBytes(new File(mapDir, path.substring(1)).toPath());
			} else if (path.matches("/events/\\d+\\.json")) {
				body = floors(new File(mapDir, path.substring("/events/".length()))).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/booths.json")) {
				body = booths(Long.parseLong(form(exchange.getRequestURI().getRawQuery()).get("map")))
						.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				type = "text/html";
				body = ("<html><body><h1>Not Found</h1>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 404;
			body = ("{\"error\":\"" + path + " not found\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static JSONObject read(File mapFile) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(mapFile.toPath()), StandardCharsets.UTF_8));
	}

	/** the building's floors: {"maps":[{id, name, mappable_name}]} */
	private static JSONObject floors(File mapFile) throws Exception {
		JSONObject map = read(mapFile);
		JSONArray floors = map.getJSONArray("floors");
		JSONArray maps = new JSONArray();
		for (int i = 0; i < floors.length(); i++) {
			maps.put(new JSONObject().put("id", floors.getJSONObject(i).getLong("id"))
					.put("name", floors.getJSONObject(i).getString("name"))
					.put("mappable_name", map.getString("name")));
		}
		return new JSONObject().put("maps", maps);
	}

	/** a floor's units: {"booths":[{id, location, name, map_id}]} */
	private JSONObject booths(long floorId) throws Exception {
		for (File mapFile : mapDir.listFiles()) {
			JSONArray floors = read(mapFile).getJSONArray("floors");
			for (int i = 0; i < floors.length(); i++) {
				if (floors.getJSONObject(i).getLong("id") != floorId) {
					continue;
				}
				JSONArray units = floors.getJSONObject(i).getJSONArray("units");
				JSONArray booths = new JSONArray();
				for (int j = 0; j < units.length(); j++) {
					JSONObject unit = units.getJSONObject(j);
					booths.put(new JSONObject().put("id", unit.getLong("id")).put("location", unit.getString("label"))
							.put("name", unit.getString("name")).put("map_id", floorId));
				}
				return new JSONObject().put("booths", booths);
			}
		}
		throw new IOException("no floor " + floorId);
	}
}
