// Stand-in for the remote build-data API, which can't be had here. Run: java stubs/ApiServer.java PORT CLIENT_ID SECRET
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/auth/token", exchange -> {
			String body = read(exchange);

			if (!args[1].equals(field(body, "clientId")) || !args[2].equals(field(body, "secretId"))) {
				answer(exchange, 401, null);
				return;
			}

			String token = UUID.randomUUID().toString();
			TOKENS.add(token);
			answer(exchange, 200, "{\"accessToken\":\"" + token + "\",\"tokenType\":\"Bearer\"}");
		});

		server.createContext("/v1/build/push", exchange -> {
			String body = read(exchange);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");

			if (authorization == null || !authorization.startsWith("Bearer ") || !TOKENS.contains(authorization.substring(7))) {
				answer(exchange, 401, null);
				return;
			}

			System.out.println(body);
			answer(exchange, 200, body);
		});

		server.start();
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}

	private static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);

		return matcher.find() ? matcher.group(1) : null;
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);

		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
