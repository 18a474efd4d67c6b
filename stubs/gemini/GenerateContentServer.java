// A plain stand-in for the Gemini API's generateContent endpoint, which cannot be reached here, on
// the JDK's own HTTP server at 127.0.0.1. It answers POST /v1beta/models/{model}:generateContent
// with one action and a short reason, chosen from the prompt's "Distance to Enemy": under 3
// QUICK_ATTACK, up to 6 CHARGE_SPEAR, else MOVE_TOWARD. A request without the x-goog-api-key
// header, a body it cannot read, or any other path gets an error status.
// Run: java gemini.GenerateContentServer [port], 0 or none for any free port.
package gemini;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerateContentServer {
    private static final Pattern DISTANCE = Pattern.compile("Distance to Enemy: ([0-9.]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Gemini stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GenerateContentServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        if (!exchange.getRequestMethod().equals("POST")
                || !exchange.getRequestURI().getPath().matches("/v1beta/models/[^/:]+:generateContent")) {
            status = 404;
            body = error(status, "Not found");
        } else if (key == null || key.isEmpty()) {
            status = 403;
            body = error(status, "Method doesn't allow unregistered callers");
        } else {
            try {
                String prompt = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("contents").get(0).getAsJsonObject()
                        .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
                Matcher distance = DISTANCE.matcher(prompt);
                if (!distance.find()) {
                    throw new IllegalArgumentException("no distance in the prompt");
                }
                body = reply(decide(Double.parseDouble(distance.group(1))));
            } catch (RuntimeException e) {
                status = 400;
                body = error(status, "Invalid request: " + e.getMessage());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decide(double distance) {
        if (distance < 3) {
            return "QUICK_ATTACK - enemy within close reach";
        }
        return distance <= 6 ? "CHARGE_SPEAR - optimal lunge distance" : "MOVE_TOWARD - close the gap";
    }

    /** {"candidates": [{"content": {"parts": [{"text": ...}], "role": "model"}}]} */
    private static String reply(String text) {
        return new Gson().toJson(Map.of("candidates",
                List.of(Map.of("content", Map.of("parts", List.of(Map.of("text", text)), "role", "model")))));
    }

    private static String error(int status, String message) {
        return new Gson().toJson(Map.of("error", Map.of("code", status, "message", message)));
    }
}
