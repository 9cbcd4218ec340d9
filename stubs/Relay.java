/*
 * A stand-in for the outside relay that WebControl sends its commands to; the real one is not here.
 * Start: java stubs/Relay.java PORT. It serves GET /copy?key=K&val=V on 127.0.0.1:PORT: it keeps V
 * under K, prints "K: V" and answers V.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Relay {
	public final Map<String, String> values = new ConcurrentHashMap<>();
	private final HttpServer server;

	public Relay(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/copy", exchange -> {
			String key = "", val = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				if (kv[0].equals("key")) key = v;
				if (kv[0].equals("val")) val = v;
			}
			values.put(key, val);
			System.out.println(key + ": " + val);
			byte[] body = (val + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new Relay(Integer.parseInt(args[0]));
	}
}
