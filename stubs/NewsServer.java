/*
 * Stand-in for the PHP news server, which can't be had here. It answers
 * GET /CSMS/g2u.php?f=newsN with item N, f=news with an index of the items, and stores the body
 * of POST /CSMS/handleNews.php as the next item. Items are UTF-8 files newsN.txt in the folder
 * named on the command line: java NewsServer FOLDER PORT
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NewsServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("News server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/CSMS/g2u.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String name = query != null && query.startsWith("f=") ? query.substring(2) : "";
			if (name.equals("news"))
				reply(exchange, 200, index(folder));
			else if (name.matches("news[0-9]+") && new File(folder, name + ".txt").isFile())
				reply(exchange, 200, read(new File(folder, name + ".txt")));
			else
				reply(exchange, 404, "No such news: " + name);
		});
		server.createContext("/CSMS/handleNews.php", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				reply(exchange, 405, "POST only");
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			String name;
			synchronized (folder) {
				name = "news" + (count(folder) + 1);
				Files.write(new File(folder, name + ".txt").toPath(), body);
			}
			reply(exchange, 200, "Stored as " + name);
		});
		server.start();
		return server;
	}

	private static int count(File folder) {
		int n = 0;
		while (new File(folder, "news" + (n + 1) + ".txt").isFile())
			n++;
		return n;
	}

	private static String index(File folder) throws IOException {
		StringBuilder index = new StringBuilder();
		for (int n = 1; n <= count(folder); n++) {
			String text = read(new File(folder, "news" + n + ".txt"));
			int end = text.indexOf('\n');
			index.append(n).append(": ").append(end < 0 ? text : text.substring(0, end)).append('\n');
		}
		return index.toString();
	}

	private static String read(File item) throws IOException {
		return new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
