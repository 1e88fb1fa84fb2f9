// Stand-in for the ad servers the ad libraries call, which are outside and cannot be had: the Motility ad
// endpoint, the OpenX delivery hosts and the creatives, tracking and click links they hand out.
// A plain HTTP server on 127.0.0.1 that answers each path with what its caller handed it (an ad's JSON,
// an image, OpenX XML, a VAST document, a redirect), 404 otherwise. It holds no ads of its own.
package com.syromex.advertising.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	private final HttpServer server;
	private final Map<String, String[]> answers = Collections.synchronizedMap(new HashMap<String, String[]>());
	private final Map<String, byte[]> bodies = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private AdServer(HttpServer server) {
		this.server = server;
	}

	/** Starts a server on 127.0.0.1:port (0: any free port); a busy port is tried again for a few seconds. */
	public static AdServer start(int port) throws IOException, InterruptedException {
		for (int attempt = 0; ; attempt++) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
				final AdServer adServer = new AdServer(server);
				server.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						adServer.answer(exchange);
					}
				});
				server.start();
				return adServer;
			} catch (BindException ex) {
				if (attempt >= 50) {
					throw ex;
				}
				Thread.sleep(200);
			}
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers GET and POST requests to path with this content. */
	public void serve(String path, String contentType, byte[] content) {
		answers.put(path, new String[] {"200", "Content-Type", contentType});
		bodies.put(path, content);
	}

	public void serve(String path, String contentType, String content) {
		try {
			serve(path, contentType, content.getBytes("UTF-8"));
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Answers requests to path with a redirect to location. */
	public void redirect(String path, String location) {
		answers.put(path, new String[] {"302", "Location", location});
		bodies.put(path, new byte[0]);
	}

	/** The requests received so far, each "METHOD path?query body". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Number of requests received for path. */
	public int hits(String path) {
		int count = 0;
		for (String request : requests()) {
			if (request.split(" ")[1].split("\\?")[0].equals(path)) {
				count++;
			}
		}
		return count;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; (len = in.read(buffer)) > 0; ) {
			received.write(buffer, 0, len);
		}
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + received.toString("UTF-8"));
		String path = exchange.getRequestURI().getPath();
		String[] answer = answers.get(path);
		byte[] body = bodies.get(path);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().add(answer[1], answer[2]);
			exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
