/*
 * Binds port 0 so the system picks a free port, which baseUrl reads back. Refusals still answer
 * HTTP 200, with the outcome only in the JSON code. The token field holds the last token issued,
 * and expire sets the value returned next.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's authorization and report server (a sign-in service that can't be had
 * here): a JDK HttpServer on 127.0.0.1. Verify issues a fresh random cid and token, or refuses an
 * empty appid; it keeps every body it receives.
 */
public final class AuthServer {

    public final HttpServer server;
    public final List<String> verifyBodies = new CopyOnWriteArrayList<>();
    public final List<String> reportBodies = new CopyOnWriteArrayList<>();
    public volatile int expire = 3600;
    public volatile String token;

    public AuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/api/eid/auth/verify", exchange -> {
            JsonElement appid = JsonParser.parseString(read(exchange, verifyBodies)).getAsJsonObject().get("appid");
            JsonObject answer = new JsonObject();
            if (appid == null || appid.getAsString().isEmpty()) {
                answer.addProperty("code", 4001);
                answer.addProperty("msg", "appid is empty");
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("cid", UUID.randomUUID().toString());
                data.addProperty("token", token = UUID.randomUUID().toString());
                data.addProperty("expire", expire);
                answer.addProperty("code", 1);
                answer.addProperty("msg", "success");
                answer.add("data", data);
            }
            write(exchange, answer.toString());
        });
        server.createContext("/v2/api/eid/report", exchange -> {
            read(exchange, reportBodies);
            write(exchange, "{\"code\":1,\"msg\":\"success\"}");
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static String read(HttpExchange exchange, List<String> bodies) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        return body;
    }

    public static void write(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
