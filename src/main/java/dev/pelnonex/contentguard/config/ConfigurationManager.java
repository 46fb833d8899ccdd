/*
 * Builds an immutable Snapshot from YAML files in the plugin data folder and publishes it through
 * a volatile field that readers fetch with current(). The Snapshot holds the word filter, AI
 * reviewer, mail service, moderation rules and three config.yml settings. Reloads and word edits
 * run one at a time on a single daemon executor: submit rejects a second change while one is in
 * flight, loading happens outside the monitor and only the swap happens under it. Snapshots
 * replaced by a reload wait in a retired list until a periodic reaper finds them past their grace
 * period with idle services, while close() releases everything at once.
 */
package dev.pelnonex.contentguard.config;

import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.filter.WordFileLoader;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.mail.SMTPService;
import dev.pelnonex.contentguard.moderation.ModerationRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, validates, caches and atomically exposes one immutable configuration snapshot. */
public final class ConfigurationManager implements AutoCloseable {
    /**
     * The ai and mail members are the only parts closed when a snapshot is retired or the manager
     * closes; the rest are plain values.
     */
    public record Snapshot(
            WordFilter words,
            AIReviewService ai,
            SMTPService mail,
            ModerationRule rules,
            boolean bookBypass,
            String serverName,
            int retentionDays) {
    }

    /**
     * A snapshot replaced by reload, with the System.nanoTime() value before which the reaper must
     * not close it.
     */
    private record Retired(Snapshot snapshot, long earliestClose) {
    }

    /**
     * Work run on the executor; its return value completes the caller's future, and an IOException
     * it throws reaches the future unchanged.
     */
    @FunctionalInterface
    private interface Change {
        String apply() throws IOException;
    }

    /**
     * Each load restores any of these files that are absent; only config.yml, rules.yml, ai.yml
     * and smtp.yml are parsed through read() here.
     */
    private static final List<String> FILES = List.of(
            "config.yml", "words.yml", "whitelist.yml", "blacklist.yml", "ai.yml", "smtp.yml", "rules.yml");

    private final JavaPlugin plugin;
    private final Path directory;
    private final WordFileLoader words;
    /**
     * One thread runs both queued changes and the reaper, so a reap never overlaps a load or an
     * edit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("ICG-Config-", 1).factory());
    /**
     * Guarded by the monitor; reload refuses new work while 8 or more entries are pending.
     */
    private final ArrayList<Retired> retired = new ArrayList<>();
    /**
     * Volatile so current() can read without locking; it is written only while the monitor is
     * held.
     */
    private volatile Snapshot current;
    private boolean closed;
    /**
     * True while a change is queued or running; set in submit and cleared in its finally block,
     * both under the monitor.
     */
    private boolean busy;

    public ConfigurationManager(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        directory = plugin.getDataFolder().toPath();
        words = new WordFileLoader(directory);
        // If loading or scheduling fails, the executor thread is stopped before rethrowing,
        // because close() is never reached for an object whose constructor threw.
        try {
            current = load();
            // The reaper first runs 5 seconds after startup and then every 5 seconds after each
            // pass.
            executor.scheduleWithFixedDelay(this::reap, 5, 5, TimeUnit.SECONDS);
        } catch (IOException | RuntimeException | LinkageError failure) {
            executor.shutdownNow();
            throw failure;
        }
    }

    public Snapshot current() {
        return current;
    }

    /**
     * The monitor is held here only while submit checks and sets busy; the lambda runs later on
     * the executor, so it retakes the lock for each guarded step.
     */
    public synchronized CompletableFuture<String> reload(Consumer<Snapshot> changed) {
        return submit(() -> {
            synchronized (this) {
                // With a 5 second grace period and a 5 second reap interval, a burst of reloads
                // while old services stay busy fails fast here instead of piling up open services.
                if (retired.size() >= 8) {
                    throw new IOException("已有多组旧配置的审核任务仍在完成，请待队列清空后重试");
                }
            }
            // Loaded without the lock, so close() and new submit calls are not blocked by file IO.
            Snapshot replacement = load();
            synchronized (this) {
                // close() may have run during the load; the replacement was never published, so it
                // is closed here or nothing would release it.
                if (closed) {
                    closeServices(replacement);
                    throw new IOException("插件正在停用");
                }
                Snapshot previous = current;
                current = replacement;
                // Readers may still hold the previous snapshot, so it is only marked for closing 5
                // seconds from now.
                retired.add(new Retired(previous, System.nanoTime() + TimeUnit.SECONDS.toNanos(5)));
            }
            // Runs on the executor thread after the lock is released; if it throws, the swap has
            // already happened and the future fails with a wrapped IOException.
            changed.accept(replacement);
            return "配置已重载";
        });
    }

    public synchronized CompletableFuture<String> edit(String word, boolean add) {
        return submit(() -> {
            // The word edit runs outside the lock; if it throws, current stays untouched.
            WordFilter replacement = words.edit(word, add);
            synchronized (this) {
                if (closed) {
                    throw new IOException("插件正在停用");
                }
                // The new snapshot shares the old one's ai and mail services, so the old one is
                // not retired: closing it would close services the current snapshot still uses.
                Snapshot old = current;
                current = new Snapshot(replacement, old.ai(), old.mail(), old.rules(), old.bookBypass(),
                        old.serverName(), old.retentionDays());
                return add ? "已添加敏感词" : "已删除敏感词";
            }
        });
    }

    private CompletableFuture<String> submit(Change change) {
        // Only reached from synchronized reload and edit, so these reads and the write of busy
        // happen under the monitor; a second change fails at once instead of queueing.
        if (closed || busy) {
            return CompletableFuture.failedFuture(
                    new IOException(closed ? "插件正在停用" : "正在更新配置"));
        }
        busy = true;
        CompletableFuture<String> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                result.complete(change.apply());
            } catch (IOException failure) {
                result.completeExceptionally(failure);
            } catch (RuntimeException | LinkageError failure) {
                result.completeExceptionally(
                        new IOException("配置操作失败 " + failure.getClass().getSimpleName()));
            } finally {
                synchronized (this) {
                    busy = false;
                }
            }
        });
        return result;
    }

    private Snapshot load() throws IOException {
        // saveResource with false does not overwrite, so only missing files are copied from the
        // plugin jar.
        for (String file : FILES) {
            if (!Files.exists(directory.resolve(file))) {
                plugin.saveResource(file, false);
            }
        }
        YamlConfiguration config = read("config.yml");
        // Each config.yml key must have the exact type and range; for example a retention-days of
        // 0, 4000 or a quoted "30" is rejected.
        if (!config.isBoolean("book.allow-bypass")) {
            throw new IOException("config.yml [book.allow-bypass] 需要布尔值");
        }
        String serverName = config.getString("server-name", "");
        if (!config.isString("server-name") || serverName.isBlank() || serverName.length() > 160) {
            throw new IOException("config.yml [server-name] 需要 1–160 字符的文本");
        }
        int retention = config.getInt("database.retention-days");
        if (!config.isInt("database.retention-days") || retention < 1 || retention > 3_650) {
            throw new IOException("config.yml [database.retention-days] 需要 1–3650 的整数");
        }
        WordFilter filter = words.load();
        ModerationRule rule = ModerationRule.read(read("rules.yml"));
        AIReviewService reviewer = AIReviewService.fromConfiguration(read("ai.yml"));
        // Only the AI reviewer is open before this step, so if the mail service fails it is closed
        // and the failed load leaves no service open; the earlier steps open none.
        try {
            SMTPService smtp = SMTPService.fromConfiguration(read("smtp.yml"));
            return new Snapshot(filter, reviewer, smtp, rule, config.getBoolean("book.allow-bypass"),
                    serverName, retention);
        } catch (IOException | RuntimeException | LinkageError failure) {
            reviewer.close();
            throw failure;
        }
    }

    private YamlConfiguration read(String name) throws IOException {
        Path file = directory.resolve(name);
        try {
            // Files over 1,048,576 bytes are refused before parsing; this bare IOException, like a
            // missing file's, is caught below and replaced by one that names the file.
            if (Files.size(file) > 1_048_576) {
                throw new IOException();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file.toFile());
            return yaml;
        } catch (IOException failure) {
            throw new IOException(name + " 无法读取或大于 1 MiB");
        } catch (InvalidConfigurationException failure) {
            throw new IOException(name + " 的 YAML 语法无效");
        }
    }

    private synchronized void reap() {
        long now = System.nanoTime();
        retired.removeIf(entry -> {
            Snapshot snapshot = entry.snapshot();
            // An entry is closed only when its deadline has passed and both of its services report
            // idle; otherwise the next pass checks it again. Subtracting nanoTime values keeps the
            // comparison correct if the counter wraps.
            if (now - entry.earliestClose() >= 0 && snapshot.ai().idle() && snapshot.mail().idle()) {
                closeServices(snapshot);
                return true;
            }
            return false;
        });
    }

    @Override
    public synchronized void close() {
        // closed is set first so a queued change that has not yet swapped fails; shutdown still
        // lets an already queued task run, which is why reload rechecks closed. Retired snapshots
        // are closed below whether idle or not.
        closed = true;
        executor.shutdown();
        closeServices(current);
        retired.forEach(entry -> closeServices(entry.snapshot()));
        retired.clear();
    }

    private void closeServices(Snapshot snapshot) {
        snapshot.ai().close();
        snapshot.mail().close();
    }
}
