/*
 * Loads SMTP settings from YAML and sends alert mail from one daemon scheduler thread. enqueue
 * gathers alerts by key: the first alert of a key opens a batch and schedules its delivery
 * group-seconds later, and later alerts of that key join the batch and share its future. Delivery
 * joins the bodies into one mail, retries up to max-attempts and completes the future with a
 * Receipt. Pending futures sit in open, which feeds status() and idle(); close() completes those
 * still there with CLOSED.
 */
package dev.pelnonex.contentguard.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

/** Groups alerts by key and sends them over SMTP on the service's own thread. */
public final class SMTPService implements AutoCloseable {
    /**
     * SSL speaks smtps from the start, STARTTLS uses smtp and insists on the upgrade, and NONE
     * sends plain smtp.
     */
    public enum Security { NONE, STARTTLS, SSL }

    /**
     * status takes SENT, FAILED, CLOSED or DISABLED here; grouped counts the alerts covered, and
     * close() and a disabled test report it as 0.
     */
    public record Receipt(String status, int attempts, int grouped) {
    }

    private record Batch(List<MailTemplate> alerts, CompletableFuture<Receipt> done) {
    }

    private final boolean enabled;
    private final String host;
    private final int port;
    private final Security security;
    private final String username;
    private final String password;
    private final InternetAddress from;
    private final InternetAddress[] to;
    private final int timeoutMillis;
    private final int maxAttempts;
    private final int groupSeconds;
    /**
     * One thread runs every timer and every send in turn, so a batch that is retrying delays later
     * batches and test mails.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("ICG-SMTP-", 1).factory());
    private final Map<String, Batch> waiting = new HashMap<>();
    /**
     * A concurrent set, because each future removes itself on whatever thread completes it.
     */
    private final Set<CompletableFuture<Receipt>> open = ConcurrentHashMap.newKeySet();
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    /**
     * Volatile so that the retry loop on the mail thread sees close() at once.
     */
    private volatile boolean closed;

    private SMTPService(boolean enabled, String host, int port, Security security, String username, String password,
            InternetAddress from, InternetAddress[] to, int timeoutSeconds, int maxAttempts, int groupSeconds) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.security = security;
        this.username = username;
        this.password = password;
        this.from = from;
        this.to = to;
        this.timeoutMillis = timeoutSeconds * 1_000;
        this.maxAttempts = maxAttempts;
        this.groupSeconds = groupSeconds;
    }

    /**
     * Checks the keys in a fixed order and throws the first problem as an IOException that names
     * the key.
     */
    public static SMTPService fromConfiguration(YamlConfiguration yaml) throws IOException {
        if (!yaml.isBoolean("enabled")) {
            throw invalid("enabled", "需要布尔值");
        }
        if (!yaml.isString("host") || yaml.getString("host").isBlank()) {
            throw invalid("host", "需要主机名");
        }
        Security security;
        try {
            // A missing key becomes the empty string, which valueOf rejects like any unknown name;
            // case is ignored, so starttls is accepted.
            security = Security.valueOf(yaml.getString("security", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException problem) {
            throw invalid("security", "需要 NONE、STARTTLS 或 SSL");
        }
        for (String key : List.of("username", "password", "from")) {
            if (!yaml.isString(key)) {
                throw invalid(key, "需要文本");
            }
        }
        List<?> recipients = yaml.getList("to");
        // && binds tighter than ||, so a missing or non-list to fails, while an empty list fails
        // only when enabled is true.
        if (recipients == null || yaml.getBoolean("enabled") && recipients.isEmpty()) {
            throw invalid("to", "需要收件人列表");
        }
        InternetAddress from = address("from", yaml.getString("from"));
        InternetAddress[] to = new InternetAddress[recipients.size()];
        for (int i = 0; i < to.length; i++) {
            to[i] = address("to[" + i + "]", String.valueOf(recipients.get(i)));
        }
        return new SMTPService(yaml.getBoolean("enabled"), yaml.getString("host"), integer(yaml, "port", 1, 65_535),
                security, yaml.getString("username"), yaml.getString("password"), from, to,
                integer(yaml, "timeout-seconds", 1, 300), integer(yaml, "max-attempts", 1, 10),
                integer(yaml, "group-seconds", 0, 3_600));
    }

    public boolean enabled() {
        return enabled;
    }

    public String status() {
        // waiting counts open futures, so it also includes batches being sent and test mails.
        return "enabled=" + enabled + " server=" + host + ":" + port + " sent=" + sent.get() + " failed=" + failed.get()
                + " waiting=" + open.size();
    }

    /** Waits group-seconds for alerts of the same key, then sends them as one mail. */
    public synchronized CompletableFuture<Receipt> enqueue(MailTemplate alert) {
        // After close, an alert gets CLOSED at once and is neither batched nor tracked.
        if (closed) {
            return CompletableFuture.completedFuture(new Receipt("CLOSED", 0, 1));
        }
        Batch batch = waiting.get(alert.key());
        // Example with group-seconds 60: alerts of one key at 0 s, 10 s and 50 s share one batch,
        // and one mail goes out near 60 s with a subject ending in ×3. An alert at 70 s opens a
        // new batch.
        if (batch == null) {
            Batch created = new Batch(new ArrayList<>(), tracked());
            waiting.put(alert.key(), created);
            executor.schedule(() -> {
                // Removing the key under the lock means no enqueue is still appending when deliver
                // reads the list. Sending outside the lock keeps enqueue from waiting on SMTP.
                synchronized (this) {
                    waiting.remove(alert.key());
                }
                deliver(created);
            }, groupSeconds, TimeUnit.SECONDS);
            batch = created;
        }
        batch.alerts().add(alert);
        return batch.done();
    }

    /** Sends one test mail at once. */
    public synchronized CompletableFuture<Receipt> test(String serverName) {
        // DISABLED wins over CLOSED because enabled is checked first; the test skips grouping but
        // still waits behind any send already running.
        if (!enabled || closed) {
            return CompletableFuture.completedFuture(new Receipt(enabled ? "CLOSED" : "DISABLED", 0, 0));
        }
        Batch batch = new Batch(List.of(new MailTemplate("TEST", serverName, "-", "-", Instant.now(), "SMTP", "LOW",
                "", "", "TEST", "SMTP 测试邮件", "TEST")), tracked());
        executor.execute(() -> deliver(batch));
        return batch.done();
    }

    private CompletableFuture<Receipt> tracked() {
        // Added to open before it is returned, so status and idle count it from the start.
        CompletableFuture<Receipt> done = new CompletableFuture<>();
        open.add(done);
        done.whenComplete((receipt, error) -> open.remove(done));
        return done;
    }

    private void deliver(Batch batch) {
        List<MailTemplate> alerts = batch.alerts();
        // Joining bodies that already end in a newline leaves a blank line between alerts; the
        // subject comes from the first alert.
        String body = alerts.stream().map(MailTemplate::body).collect(Collectors.joining("\n"));
        int attempts = 0;
        // Retries follow each other with no pause; close ends the loop early and can leave
        // attempts at 0.
        while (attempts < maxAttempts && !closed) {
            attempts++;
            try {
                send(alerts.get(0).subject(alerts.size()), body);
                sent.incrementAndGet();
                batch.done().complete(new Receipt("SENT", attempts, alerts.size()));
                return;
            } catch (MessagingException | RuntimeException problem) {
                // Tried again until max-attempts.
            }
        }
        failed.incrementAndGet();
        // If close has already completed the future with CLOSED, this complete has no effect and
        // callers keep CLOSED.
        batch.done().complete(new Receipt("FAILED", attempts, alerts.size()));
    }

    private void send(String subject, String body) throws MessagingException {
        // Jakarta Mail finds its providers through the context class loader, which the server sets to its own.
        Thread.currentThread().setContextClassLoader(SMTPService.class.getClassLoader());
        // The protocol also forms the property prefix, e.g. SSL sets mail.smtps.host and
        // mail.smtps.port.
        String protocol = security == Security.SSL ? "smtps" : "smtp";
        Properties properties = new Properties();
        properties.put("mail." + protocol + ".host", host);
        properties.put("mail." + protocol + ".port", String.valueOf(port));
        properties.put("mail." + protocol + ".auth", String.valueOf(!username.isEmpty()));
        for (String timeout : List.of("connectiontimeout", "timeout", "writetimeout")) {
            properties.put("mail." + protocol + "." + timeout, String.valueOf(timeoutMillis));
        }
        if (security == Security.STARTTLS) {
            // These are smtp-protocol options; required makes the connection fail when the server
            // offers no STARTTLS, so the mail is not sent in clear.
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
        }
        Session session = Session.getInstance(properties);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(from);
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        message.setSentDate(new Date());
        message.saveChanges();
        try (Transport transport = session.getTransport(protocol)) {
            if (username.isEmpty()) {
                transport.connect();
            } else {
                transport.connect(username, password);
            }
            transport.sendMessage(message, to);
        }
    }

    /** True when no mail is waiting or being sent. */
    public boolean idle() {
        return open.isEmpty();
    }

    /** Stops the service; waiting mail completes with CLOSED. */
    @Override
    public synchronized void close() {
        // closed is set under the lock, so no enqueue or test can slip in. shutdownNow drops
        // unfired timers and interrupts a running send, which leaves their futures to the forEach
        // below.
        closed = true;
        executor.shutdownNow();
        open.forEach(done -> done.complete(new Receipt("CLOSED", 0, 0)));
    }

    private static InternetAddress address(String key, String value) throws IOException {
        try {
            return new InternetAddress(value, true);
        } catch (AddressException problem) {
            throw invalid(key, "需要邮箱地址");
        }
    }

    private static int integer(YamlConfiguration yaml, String key, int min, int max) throws IOException {
        int value = yaml.getInt(key);
        // isInt demands a YAML integer, so 25.0 or "25" fails; both bounds are inclusive.
        if (!yaml.isInt(key) || value < min || value > max) {
            throw invalid(key, "需要 " + min + "–" + max + " 的整数");
        }
        return value;
    }

    private static IOException invalid(String key, String reason) {
        return new IOException("smtp.yml [" + key + "] " + reason);
    }
}
