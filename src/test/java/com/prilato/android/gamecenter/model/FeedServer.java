package com.prilato.android.gamecenter.model;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny feed service on localhost for the tests: answers each request whose path ends with a
 * registered action ("GetGames", "android.default.xml", ...) with that action's XML, and keeps
 * the requests it saw.
 */
public class FeedServer {
	public final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public FeedServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI().toString());
			String body = null;
			for (Map.Entry<String, String> answer : answers.entrySet()) {
				if (path.endsWith(answer.getKey())) body = answer.getValue();
			}
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("gamecenter.feeds", root());
	}

	/** The root given to the app (system property gamecenter.feeds, set while the server runs). */
	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/";
	}

	public String request(String action) {
		synchronized (requests) {
			for (String r : requests) if (r.contains(action)) return r;
		}
		return null;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("gamecenter.feeds");
	}

	/** A GetGames-style game element. */
	public static String game(int id, String title, String platform) {
		return "<Gm><Id>" + id + "</Id><Ttl>" + title + "</Ttl><Plt>" + platform + "</Plt><NoVd>true</NoVd>"
				+ "<Rld>11/16/2010</Rld><Cat>1</Cat><Itrn>4.5</Itrn><Pub>Pub</Pub><Esrb>T</Esrb><Gnr>Action</Gnr>"
				+ "<RntAvl>Available</RntAvl><Imgs><I>http://127.0.0.1:1/" + id + ".jpg</I></Imgs></Gm>";
	}
}
