/*
 * Stand-in for the app's cloud server, which can't be had here. Run it with the JDK alone:
 * `java stubs/CloudServer.java [port]` (port 8787 by default, the one the app's cloud_url names).
 * It keeps accounts, sessions and ledgers in memory for its run:
 *   POST /signin (form email, password) answers a session token; the first sign-in of an email
 *     sets its password, a different password later is refused with 403.
 *   GET /ledger (Authorization: Bearer token) answers the stored ledger, or 204 while there is none.
 *   PUT /ledger stores the body as the account's ledger. An unknown token is refused with 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServer {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>(), ledgers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/signin", CloudServer::signIn);
        server.createContext("/ledger", CloudServer::ledger);
        server.start();
        System.out.println("cloud stand-in listening on localhost:" + port);
    }

    private static void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) { int at = pair.indexOf('='); if (at > 0) form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        String email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
        if (!"POST".equals(exchange.getRequestMethod()) || email.isEmpty() || password.isEmpty()) { answer(exchange, 400, ""); return; }
        if (!passwords.computeIfAbsent(email, key -> password).equals(password)) { answer(exchange, 403, ""); return; }
        String token = UUID.randomUUID().toString(); sessions.put(token, email); answer(exchange, 200, token);
    }

    private static void ledger(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (email == null) { answer(exchange, 401, ""); return; }
        if ("PUT".equals(exchange.getRequestMethod())) { ledgers.put(email, body(exchange)); answer(exchange, 204, ""); }
        else if ("GET".equals(exchange.getRequestMethod())) { String ledger = ledgers.get(email); answer(exchange, ledger == null ? 204 : 200, ledger == null ? "" : ledger); }
        else answer(exchange, 405, "");
    }

    private static String body(HttpExchange exchange) throws IOException { return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
