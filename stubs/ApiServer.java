// Stand-in for the remote build-data API, which can't be had here. Run: java stubs/ApiServer.java PORT CLIENT_ID SECRET
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
	private static final Set<String> AUTHORIZATIONS = new HashSet<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/auth/token", exchange -> {
			String body = read(exchange);

			if (!body.contains("\"clientId\":\"" + args[1] + "\"") || !body.contains("\"secretId\":\"" + args[2] + "\"")) {
				answer(exchange, 401, "");
				return;
			}

			String token = UUID.randomUUID().toString();
			AUTHORIZATIONS.add("Bearer " + token);
			answer(exchange, 200, "{\"accessToken\":\"" + token + "\",\"tokenType\":\"Bearer\"}");
		});

		server.createContext("/v1/build/push", exchange -> {
			String body = read(exchange);

			if (!AUTHORIZATIONS.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "");
				return;
			}

			System.out.println(body);
			answer(exchange, 200, body);
		});

		server.start();
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");

		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
