/*
 * Stand-in for the product server, for runs and tests on this machine: it serves the catalogue
 * in stubs/catalogue.txt and the pictures under stubs/mt_market on 127.0.0.1.
 *
 *   java stubs/productserver/ProductServer.java 8060
 *
 * catalogue.txt: a line that starts with '{' is a product's JSON entry, served as it stands; the
 * lines under it are that product's detail entries.
 */
package productserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductServer {

	static final int PAGE_SIZE = 4;

	private static final Pattern PRODUCT_ID = Pattern.compile("\"ProductID\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8060, Paths.get("stubs"));
		System.out.println("Product server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Reads the catalogue under dir and serves it on the port (0: a free one). */
	public static HttpServer start(int port, Path dir) throws IOException {
		List<String> products = new ArrayList<>();
		Map<String, List<String>> details = new HashMap<>();
		List<String> current = null;
		for (String line : Files.readAllLines(dir.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("{")) {
				Matcher m = PRODUCT_ID.matcher(line);
				if (!m.find()) {
					throw new IOException("no ProductID: " + line);
				}
				products.add(line);
				current = new ArrayList<>();
				details.put(m.group(1), current);
			} else if (!line.isEmpty() && current != null) {
				current.add(line);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				Path picture = dir.resolve("mt_market").resolve(path.replaceFirst("^/mt_market/+", ""));
				if (path.equals("/data_store/get_tea_product.php")) {
					Map<String, String> form = form(exchange);
					reply(exchange, 200, page(products, form).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/data_store/get_mt_product_detailed.php")) {
					Map<String, String> form = form(exchange);
					List<String> entries = details.getOrDefault(form.get("ProductID"), new ArrayList<>());
					reply(exchange, 200, page(entries, form).getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/mt_market/") && Files.isRegularFile(picture)) {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					reply(exchange, 200, Files.readAllBytes(picture));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			} catch (RuntimeException e) {
				reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/** Page number Offset of the entries, joined with '#'; empty past the end. */
	static String page(List<String> entries, Map<String, String> form) {
		int from = Integer.parseInt(form.getOrDefault("Offset", "0")) * PAGE_SIZE;
		if (from < 0 || from >= entries.size()) {
			return "";
		}
		return String.join("#", entries.subList(from, Math.min(from + PAGE_SIZE, entries.size())));
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
