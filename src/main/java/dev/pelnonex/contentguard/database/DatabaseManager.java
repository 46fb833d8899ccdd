/*
 * Runs every SQLite access on one daemon worker thread fed by a 1024-slot queue, so only queued
 * work and the pool's termination hook touch the connection field. The constructor queues
 * initialization first, so every later operation finds either an open connection or null after a
 * failure; ready() reports which. enqueue wraps each operation: it runs a due retention cleanup
 * first, turns failures into IOException futures, and counts errors and rejections for status().
 * close stops new submissions but lets queued work drain; the termination hook then disconnects
 * and completes terminated().
 */
package dev.pelnonex.contentguard.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sqlite.JDBC;

/**
 * Owns the one SQLite connection. All reads, writes and maintenance share a bounded
 * single-thread FIFO queue.
 */
public final class DatabaseManager implements AutoCloseable {
  private final Logger logger;
  private final ThreadPoolExecutor worker;
  private final AtomicLong errors = new AtomicLong();
  private final AtomicLong rejected = new AtomicLong();
  private final CompletableFuture<Void> terminated = new CompletableFuture<>();
  private final CompletableFuture<Boolean> ready = new CompletableFuture<>();
  private volatile String state = "STARTING";
  private volatile long lastOperationMicros;
  private volatile int retentionDays;
  private volatile boolean stopping;
  private Connection connection;
  private Instant nextCleanup = Instant.EPOCH;

  /** Schedules asynchronous initialization; its outcome is reported by {@link #ready()}. */
  public DatabaseManager(Path database, int retentionDays, Logger logger) {
    this.logger = logger;
    this.retentionDays = retentionDays;
    // When the queue is full, AbortPolicy throws RejectedExecutionException, which enqueue turns
    // into a failed future instead of blocking the caller.
    worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(1024), Thread.ofPlatform().daemon().name("ICG-SQLite-", 1).factory(),
        new ThreadPoolExecutor.AbortPolicy()) {
      @Override
      protected void terminated() {
        disconnect();
        state = "CLOSED";
        terminated.complete(null);
      }
    };
    worker.execute(() -> initialize(database));
  }

  private void initialize(Path file) {
    // If close ran before this first task, the database is never opened and ready reports false.
    if (stopping) {
      ready.complete(false);
      return;
    }
    try {
      Files.createDirectories(file.getParent());
      // JDBC.connect bypasses DriverManager.
      connection = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
      new MigrationManager().migrate(connection);
      state = "READY";
      ready.complete(true);
    } catch (SQLException | IOException | RuntimeException | LinkageError error) {
      errors.incrementAndGet();
      state = "FAILED";
      if (!stopping)
        logger.log(Level.SEVERE, "SQLite initialization failed: " + errorCode(error), error);
      disconnect();
      ready.complete(false);
    }
  }

  /** Runs one operation on the only database thread; cleanup is piggybacked and hourly. */
  <T> CompletableFuture<T> enqueue(Operation<T> operation) {
    var result = new CompletableFuture<T>();
    try {
      worker.execute(() -> {
        long started = System.nanoTime();
        try {
          var database = connection;
          // Initialization is queued first, so a null connection means it failed or was skipped;
          // the message carries the state, for example SQLite FAILED.
          if (database == null) throw new IOException("SQLite " + state);
          cleanupIfDue(database);
          result.complete(operation.run(database));
        } catch (SQLException | IOException | RuntimeException error) {
          // The counter also counts initialization failures, so after a failed start the next
          // logged operation failure is the hundredth counted error.
          long count = errors.incrementAndGet();
          // Log the first failure and every hundredth one after it.
          if (count == 1 || count % 100 == 0)
            logger.warning("SQLite operation failed: " + errorCode(error) + " count=" + count);
          result.completeExceptionally(new IOException("SQLite " + errorCode(error)));
        } finally {
          // Recorded for every operation, successful or not, including any cleanup time.
          lastOperationMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - started);
        }
      });
    } catch (RejectedExecutionException busy) {
      rejected.incrementAndGet();
      result.completeExceptionally(new IOException("SQLite queue unavailable"));
    }
    return result;
  }

  private void cleanupIfDue(Connection database) throws SQLException {
    var now = Instant.now();
    // nextCleanup starts at the epoch, so the first operation always runs a cleanup.
    if (now.isBefore(nextCleanup)) return;
    try (var delete = database.prepareStatement("DELETE FROM audit WHERE happened < ?")) {
      // With 30 retention days the cutoff is now minus 30 days in epoch milliseconds, matching the
      // happened column; word_hits rows go with their audit row through the cascade.
      delete.setLong(1, now.minus(Duration.ofDays(retentionDays)).toEpochMilli());
      delete.executeUpdate();
      nextCleanup = now.plus(Duration.ofHours(1));
    } catch (SQLException problem) {
      // Retry sooner, but do not make every future operation turn into a cleanup attempt.
      nextCleanup = now.plus(Duration.ofMinutes(1));
      // The error fails the operation that triggered cleanup, so that operation itself does not
      // run.
      throw problem;
    }
  }

  /** Applies a new retention policy. */
  public void retention(int days) {
    // Takes effect at the next cleanup, up to an hour later.
    retentionDays = days;
  }

  public String status() {
    return "database=%s queued=%d lastMicros=%d errors=%d rejected=%d"
        .formatted(state, worker.getQueue().size(), lastOperationMicros, errors.get(), rejected.get());
  }

  public CompletableFuture<Boolean> ready() {
    // Returns a copy, so a caller that completes or cancels it cannot change the shared result.
    return ready.copy();
  }

  /** Completed after shutdown has drained queued work and closed the connection. */
  public CompletableFuture<Void> terminated() {
    return terminated.copy();
  }

  private static String errorCode(Throwable error) {
    // Messages built with this carry only the SQLite error code or the exception class name, not
    // the exception text.
    return error instanceof SQLException sql ? "SQLITE_" + sql.getErrorCode() : error.getClass().getSimpleName();
  }

  private void disconnect() {
    if (connection == null) return;
    try {
      connection.close();
    } catch (SQLException problem) {
      logger.warning("SQLite close failed: " + errorCode(problem));
    } finally {
      connection = null;
    }
  }

  @Override
  public void close() {
    // shutdown rejects new submissions but still runs queued ones, including a pending
    // initialization, which then sees stopping.
    stopping = true;
    worker.shutdown();
  }

  @FunctionalInterface
  interface Operation<T> {
    T run(Connection connection) throws SQLException, IOException;
  }
}
