/*
 * Stand-in for the game's image server and REST backend, which can't be had
 * here. Started on a free port of this machine by the example and the tests:
 * it serves the image files of a folder by their paths (shop_img/...), and
 * answers the backend's call with the total of coins reported to it so far.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class ShopServer {

	private final HttpServer server;
	private final File folder;
	private final Map<String, Integer> imageRequests = new ConcurrentHashMap<>();
	private int coinsTotal = 0;

	/** Serves the images under folder/shop_img and the backend at /backend. */
	public ShopServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/shop_img/", this::serveImage);
		server.createContext("/backend", this::report);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + "/" + path;
	}

	/** How often the image at this path (shop_img/...) was asked for. */
	public int requestsFor(String path) {
		return imageRequests.getOrDefault("/" + path, 0);
	}

	public void stop() {
		server.stop(0);
	}

	private void serveImage(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		imageRequests.merge(path, 1, Integer::sum);
		File image = new File(folder, path);
		if (image.isFile()) {
			send(exchange, 200, Files.readAllBytes(image.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	/* takes coins=N&param=P, as WebServiceRESTUtil sends it */
	private void report(HttpExchange exchange) throws IOException {
		String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		String param = "";
		int coins = 0;
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair[0].equals("coins")) {
				coins = Integer.parseInt(pair[1]);
			} else if (pair[0].equals("param")) {
				param = URLDecoder.decode(pair[1], "UTF-8");
			}
		}
		String answer;
		synchronized (this) {
			coinsTotal += coins;
			answer = "Reported " + coins + " coins for " + param + "; total " + coinsTotal;
		}
		send(exchange, 200, answer.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
