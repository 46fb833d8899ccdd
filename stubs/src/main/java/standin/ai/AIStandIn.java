/*
 * Stand-in, not an AI model: a small OpenAI-compatible chat-completions server on a loopback port. It judges
 * the last message it receives by the words it was started with: text holding one of them is unsafe, with
 * that word's level and category; any other text is safe. See README.md.
 */
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AIStandIn {
    private final Map<String, String[]> words = new LinkedHashMap<>();
    private final HttpServer server;

    /** Each rule is word=LEVEL or word=LEVEL:CATEGORY; port 0 takes a free port. */
    public AIStandIn(int port, List<String> rules) throws IOException {
        for (String rule : rules) {
            String[] parts = rule.split("=", 2);
            String[] verdict = parts[1].split(":", 2);
            words.put(parts[0].toLowerCase(Locale.ROOT), new String[] {verdict[0], verdict.length > 1 ? verdict[1] : "OTHER"});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Answers every path and method alike, where the OpenAI API serves chat completions only
        // on POST to its own path.
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AIStandIn stand = new AIStandIn(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("AI stand-in on http://localhost:" + stand.port() + "/v1/chat/completions");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Any non-empty bearer value passes; the OpenAI API also checks the key itself and
            // answers 401 to a wrong one.
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                status = 401;
                body = "{\"error\":{\"message\":\"missing API key\"}}";
            } else {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray messages = request.getAsJsonArray("messages");
                String text = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", verdict(text.toLowerCase(Locale.ROOT)).toString());
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", message);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                // The reply carries only object, model and choices; the OpenAI API also returns
                // id, created, usage and a finish_reason for each choice.
                JsonObject response = new JsonObject();
                response.addProperty("object", "chat.completion");
                response.addProperty("model", request.get("model").getAsString());
                response.add("choices", choices);
                body = response.toString();
            }
        } catch (RuntimeException invalid) {
            status = 400;
            body = "{\"error\":{\"message\":\"invalid request\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (exchange) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private JsonObject verdict(String text) {
        JsonObject verdict = new JsonObject();
        Map.Entry<String, String[]> found = words.entrySet().stream()
                .filter(word -> text.contains(word.getKey())).findFirst().orElse(null);
        String level = found == null ? "LOW" : found.getValue()[0];
        verdict.addProperty("safe", found == null);
        verdict.addProperty("level", level);
        verdict.addProperty("category", found == null ? "NONE" : found.getValue()[1]);
        verdict.addProperty("suggestion", found == null ? "ALLOW"
                : level.equals("LOW") || level.equals("MEDIUM") ? "WARN" : "BLOCK");
        verdict.addProperty("reason", found == null ? "no listed word" : "contains " + found.getKey());
        return verdict;
    }
}
