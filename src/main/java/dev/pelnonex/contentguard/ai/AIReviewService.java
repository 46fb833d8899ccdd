/*
 * Sends one piece of player text to a chat-completions endpoint set in ai.yml and turns the reply
 * into an Outcome that holds either an AIReview or a short failure code. fromConfiguration checks
 * every key up front and throws an IOException naming the bad key, and it is the only way to build
 * the service. review() first rejects on closed, OFF, oversize input, the per-minute limit or the
 * concurrency limit. Otherwise it registers a future in inFlight and races the HTTP response
 * against a timeout, and whichever completes first wins. Every path updates the counters that
 * status() reports, and close() settles whatever is still pending.
 */
package dev.pelnonex.contentguard.ai;

import dev.pelnonex.contentguard.filter.Severity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.YamlConfiguration;

/** Asks an OpenAI-compatible chat-completions endpoint for a JSON verdict on one piece of content. */
public final class AIReviewService implements AutoCloseable {
    /**
     * OFF makes review() answer DISABLED without any request. STRICT is the only mode that
     * Outcome.allows treats differently.
     */
    public enum Mode { OFF, RECORD, AUTO, STRICT }

    /** Either a review or a failure code. */
    public record Outcome(AIReview review, String failure) {
        /**
         * A failure gives failOpen whatever the mode. A review is refused only under STRICT when
         * it is not safe, so an unsafe review under AUTO or RECORD still returns true, as the test
         * of allows expects.
         */
        public boolean allows(Mode mode, boolean failOpen) {
            if (failure != null) {
                return failOpen;
            }
            return mode != Mode.STRICT || review.safe();
        }
    }

    /**
     * The five keys named here must match the ones parse() reads. A reply missing any of them
     * becomes INVALID_RESPONSE.
     */
    private static final String PROMPT = "You review player content from a Minecraft server. Reply with one JSON object "
            + "only: {\"safe\": true|false, \"level\": \"LOW|MEDIUM|HIGH|CRITICAL\", \"category\": \"short name\", "
            + "\"suggestion\": \"ALLOW|WARN|BLOCK\", \"reason\": \"one sentence\"}.";

    private final Mode mode;
    private final URI endpoint;
    private final String apiKey;
    private final String model;
    private final Duration timeout;
    /**
     * Limit on text.length() in UTF-16 chars, checked before any request is made.
     */
    private final int maxInput;
    private final int maxConcurrent;
    private final int requestsPerMinute;
    private final boolean failureAllow;
    private final HttpClient client;
    /**
     * Futures still waiting for a response. The size check and the add happen together under the
     * requests lock, and whenComplete removes each one.
     */
    private final Set<CompletableFuture<Outcome>> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * System.nanoTime stamps of accepted requests in the last minute, oldest first, guarded by
     * synchronizing on this deque.
     */
    private final ArrayDeque<Long> requests = new ArrayDeque<>();
    private final AtomicLong reviews = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    /**
     * Volatile so status() on another thread sees the latest code; "-" until the first failure.
     */
    private volatile String lastFailure = "-";
    private volatile boolean closed;

    private AIReviewService(Mode mode, URI endpoint, String apiKey, String model, Duration timeout, int maxInput,
            int maxConcurrent, int requestsPerMinute, boolean failureAllow) {
        this.mode = mode;
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.model = model;
        this.timeout = timeout;
        this.maxInput = maxInput;
        this.maxConcurrent = maxConcurrent;
        this.requestsPerMinute = requestsPerMinute;
        this.failureAllow = failureAllow;
        // The same duration bounds the connect phase here and the whole request in request().
        client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    public static AIReviewService fromConfiguration(YamlConfiguration yaml) throws IOException {
        Mode mode;
        try {
            // YAML reads a bare OFF as false.
            mode = Mode.valueOf(Boolean.FALSE.equals(yaml.get("mode")) ? "OFF"
                    : yaml.getString("mode", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException problem) {
            throw invalid("mode", "需要 OFF、RECORD、AUTO 或 STRICT");
        }
        URI endpoint;
        try {
            // URI.create throws on malformed text; the null is then rejected by the shared check
            // below.
            endpoint = URI.create(yaml.getString("endpoint", ""));
        } catch (IllegalArgumentException problem) {
            endpoint = null;
        }
        // Needs a real string, a host and an http or https scheme. For example "localhost:8080"
        // parses with scheme "localhost" and no host, so it is refused.
        if (!yaml.isString("endpoint") || endpoint == null || endpoint.getHost() == null
                || !List.of("http", "https").contains(endpoint.getScheme())) {
            throw invalid("endpoint", "需要 http 或 https 地址");
        }
        // Only the type is checked, so an empty key is accepted and is sent as "Bearer " with
        // nothing after it.
        if (!yaml.isString("api-key")) {
            throw invalid("api-key", "需要文本");
        }
        if (!yaml.isString("model") || yaml.getString("model").isBlank()) {
            throw invalid("model", "需要模型名称");
        }
        if (!yaml.isBoolean("failure-allow")) {
            throw invalid("failure-allow", "需要布尔值");
        }
        return new AIReviewService(mode, endpoint, yaml.getString("api-key"), yaml.getString("model"),
                Duration.ofSeconds(integer(yaml, "timeout-seconds", 1, 120)), integer(yaml, "max-input", 1, 32_768),
                integer(yaml, "max-concurrent", 1, 64), integer(yaml, "requests-per-minute", 1, 10_000),
                yaml.getBoolean("failure-allow"));
    }

    public Mode mode() {
        return mode;
    }

    public boolean failureAllow() {
        return failureAllow;
    }

    /** Completes with a review or a failure code, never exceptionally. */
    public CompletableFuture<Outcome> review(String channel, String text) {
        if (closed) {
            return failed("CLOSED");
        }
        if (mode == Mode.OFF) {
            return failed("DISABLED");
        }
        if (text.length() > maxInput) {
            return failed("INPUT_LIMIT");
        }
        CompletableFuture<Outcome> result = new CompletableFuture<>();
        // Pruning, both limit checks and the insert share one lock, so two callers cannot both
        // take the last slot.
        synchronized (requests) {
            long now = System.nanoTime();
            // Sliding window: with 2 per minute and stamps at 0 s and 30 s, a call at 45 s gets
            // RATE_LIMIT, while at 61 s the 0 s stamp is dropped and the call passes.
            while (!requests.isEmpty() && now - requests.peekFirst() >= TimeUnit.MINUTES.toNanos(1)) {
                requests.removeFirst();
            }
            if (requests.size() >= requestsPerMinute) {
                return failed("RATE_LIMIT");
            }
            // This runs after the rate check, and the stamp is only added once both pass, so a
            // QUEUE_FULL rejection uses no rate slot.
            if (inFlight.size() >= maxConcurrent) {
                return failed("QUEUE_FULL");
            }
            requests.addLast(now);
            inFlight.add(result);
        }
        // This is registered before the timeout and the send, so whichever completion wins
        // (response, timeout, exception or close) removes the future and counts it exactly once.
        result.whenComplete((outcome, error) -> {
            inFlight.remove(result);
            count(outcome);
        });
        // Any response that arrives after this fires gets a false from complete() and is dropped.
        result.completeOnTimeout(new Outcome(null, "TIMEOUT"), timeout.toMillis(), TimeUnit.MILLISECONDS);
        try {
            client.sendAsync(request(channel, text), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .whenComplete((response, error) -> result.complete(error == null ? parse(response) : failure(error)));
        } catch (RuntimeException problem) {
            result.complete(new Outcome(null, "NETWORK"));
        }
        return result;
    }

    private HttpRequest request(String channel, String text) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", PROMPT));
        messages.add(message("user", "channel=" + channel + "\n" + text));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        return HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    private static Outcome parse(HttpResponse<String> response) {
        // Any non-2xx status, such as 404, becomes "HTTP_404". A 2xx reply with no usable body
        // falls through to INVALID_RESPONSE.
        if (response.statusCode() / 100 != 2) {
            return new Outcome(null, "HTTP_" + response.statusCode());
        }
        try {
            // The verdict is JSON nested inside the string at choices[0].message.content, so it is
            // parsed twice.
            String content = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("choices")
                    .get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
            JsonObject verdict = JsonParser.parseString(content).getAsJsonObject();
            return new Outcome(new AIReview(verdict.get("safe").getAsBoolean(),
                    Severity.valueOf(verdict.get("level").getAsString().toUpperCase(Locale.ROOT)),
                    verdict.get("category").getAsString(),
                    AIReview.Suggestion.valueOf(verdict.get("suggestion").getAsString().toUpperCase(Locale.ROOT)),
                    verdict.get("reason").getAsString()), null);
        } catch (RuntimeException invalid) {
            return new Outcome(null, "INVALID_RESPONSE");
        }
    }

    private static Outcome failure(Throwable error) {
        // Unwraps one CompletionException layer so that an HttpTimeoutException is reported as
        // TIMEOUT rather than NETWORK.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return new Outcome(null, cause instanceof HttpTimeoutException ? "TIMEOUT" : "NETWORK");
    }

    /**
     * Early rejections never reach the whenComplete hook in review(), so they are counted here.
     */
    private CompletableFuture<Outcome> failed(String code) {
        Outcome outcome = new Outcome(null, code);
        count(outcome);
        return CompletableFuture.completedFuture(outcome);
    }

    private void count(Outcome outcome) {
        if (outcome.failure() == null) {
            reviews.incrementAndGet();
        } else {
            failures.incrementAndGet();
            lastFailure = outcome.failure();
        }
    }

    public String status() {
        return "AI mode=" + mode + " model=" + model + " inFlight=" + inFlight.size() + " reviews=" + reviews.get()
                + " failures=" + failures.get() + " lastFailure=" + lastFailure;
    }

    /** True when no request is in flight. */
    public boolean idle() {
        return inFlight.isEmpty();
    }

    /** Refuses new requests; those in flight complete with CLOSED. */
    @Override
    public void close() {
        closed = true;
        // Completing a future runs its whenComplete, which removes it from the set while it is
        // being iterated. The concurrent key set allows this.
        inFlight.forEach(pending -> pending.complete(new Outcome(null, "CLOSED")));
        client.shutdownNow();
    }

    private static int integer(YamlConfiguration yaml, String key, int min, int max) throws IOException {
        // getInt returns 0 for a missing or non-integer value, so isInt decides validity. Bounds
        // are inclusive, so timeout-seconds 0 fails while 1 passes.
        int value = yaml.getInt(key);
        if (!yaml.isInt(key) || value < min || value > max) {
            throw invalid(key, "需要 " + min + "–" + max + " 的整数");
        }
        return value;
    }

    private static IOException invalid(String key, String reason) {
        return new IOException("ai.yml [" + key + "] " + reason);
    }
}
