/*
 * Reads and writes audit rows and their word hits. Each public method wraps its SQL in an
 * operation queued on DatabaseManager's single worker, so results arrive as futures that fail with
 * an IOException on database errors or a full queue. insert stores one audit row and its hits in a
 * single transaction. latest, details and statistics format rows into display lines, and export
 * writes the whole audit table to a CSV file under the logs directory. COLUMNS fixes the column
 * order that details, export's header and writeRow's twelve-column loop share.
 */
package dev.pelnonex.contentguard.database;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Focused audit persistence/query operations; every database call enters the shared worker. */
public final class RecordRepository {
    private static final String COLUMNS =
            "id,happened,actor_id,actor,channel,kind,level,category,original,filtered,reasoning,action";

    private final DatabaseManager database;
    private final Path logs;

    public RecordRepository(DatabaseManager database, Path logs) {
        this.database = database;
        this.logs = logs;
    }

    public CompletableFuture<Long> insert(AuditRecord record) {
        return database.enqueue(connection -> insert(connection, record));
    }

    private long insert(Connection connection, AuditRecord event) throws SQLException {
        // Manual commit keeps the audit row and its hits together; any SQLException rolls both
        // back, and the finally block restores autocommit for the next operation on the shared
        // connection.
        connection.setAutoCommit(false);
        try (var insert = connection.prepareStatement("""
                INSERT INTO audit(happened, actor_id, actor, channel, kind, level, category, original, filtered, reasoning, action)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id
                """)) {
            insert.setLong(1, event.time().toEpochMilli());
            insert.setString(2, event.actorId());
            insert.setString(3, event.actor());
            insert.setString(4, event.channel());
            insert.setString(5, event.kind());
            insert.setString(6, event.level());
            insert.setString(7, event.category());
            // The message texts are capped at 32768 chars; the other fields are stored as given.
            insert.setString(8, clip(event.original(), 32768));
            insert.setString(9, clip(event.filtered(), 32768));
            insert.setString(10, event.reasoning());
            insert.setString(11, event.action());
            long id;
            try (var row = insert.executeQuery()) {
                // RETURNING id yields the new row's key, which each hit then uses as its audit_id.
                if (!row.next()) throw new SQLException("INSERT returned no id");
                id = row.getLong(1);
            }
            try (var hits = connection.prepareStatement(
                    "INSERT INTO word_hits(audit_id,word,level,category,start_offset,end_offset) VALUES(?,?,?,?,?,?)")) {
                for (var hit : event.hits()) {
                    hits.setLong(1, id);
                    hits.setString(2, hit.rule().word());
                    hits.setString(3, hit.rule().severity().name());
                    hits.setString(4, hit.rule().category());
                    hits.setInt(5, hit.start());
                    hits.setInt(6, hit.end());
                    hits.addBatch();
                }
                hits.executeBatch();
            }
            connection.commit();
            return id;
        } catch (SQLException failure) {
            connection.rollback();
            throw failure;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    public CompletableFuture<List<String>> latest(String player) {
        return database.enqueue(connection -> {
            // The WHERE below is a closed parameterized branch; player text is always bound.
            var sql = "SELECT id,actor,channel,kind,level,action FROM audit "
                    + (player == null ? "" : "WHERE actor = ? COLLATE NOCASE ")
                    + "ORDER BY id DESC LIMIT 10";
            try (var query = connection.prepareStatement(sql)) {
                if (player != null) query.setString(1, player);
                try (var rows = query.executeQuery()) {
                    var output = new ArrayList<String>();
                    while (rows.next()) {
                        output.add("#"
                                + rows.getLong("id")
                                + " "
                                + rows.getString("actor")
                                + " "
                                + rows.getString("channel")
                                + " "
                                + rows.getString("kind")
                                + " "
                                + rows.getString("level")
                                + " "
                                + rows.getString("action"));
                    }
                    return output;
                }
            }
        });
    }

    public CompletableFuture<List<String>> details(long id) {
        return database.enqueue(connection -> {
            try (var query = connection.prepareStatement("SELECT " + COLUMNS + " FROM audit WHERE id=?")) {
                query.setLong(1, id);
                try (var rows = query.executeQuery()) {
                    // An unknown id yields a single not-found line rather than an empty list or a
                    // failure.
                    if (!rows.next()) return List.of("找不到记录 #" + id);
                    return List.of(
                            "#"
                                    + id
                                    + " "
                                    + Instant.ofEpochMilli(rows.getLong("happened"))
                                    + " "
                                    + rows.getString("actor")
                                    + " "
                                    + rows.getString("category"),
                            "原文 " + clip(rows.getString("original"), 200),
                            "过滤 " + clip(rows.getString("filtered"), 200),
                            "结果 " + rows.getString("action") + " " + clip(rows.getString("reasoning"), 200));
                }
            }
        });
    }

    public CompletableFuture<List<String>> statistics() {
        return database.enqueue(connection -> {
            try (var query = connection.prepareStatement("SELECT kind, count(*) FROM audit GROUP BY kind");
                    var rows = query.executeQuery()) {
                var output = new ArrayList<String>();
                while (rows.next()) output.add(rows.getString(1) + " " + rows.getLong(2));
                return output;
            }
        });
    }

    /** Streams CSV through a temporary file and publishes the completed export, atomically where supported. */
    public CompletableFuture<Path> export() {
        return database.enqueue(connection -> {
            Files.createDirectories(logs);
            // The temp file gets a unique name and the CSV swaps only its suffix, so audit-123.tmp
            // becomes audit-123.csv in the same directory.
            var temp = Files.createTempFile(logs, "audit-", ".tmp");
            var csv = temp.resolveSibling(temp.getFileName().toString().replaceFirst("\\.tmp$", ".csv"));
            Path moved;
            try {
                try (var query = connection.prepareStatement("SELECT " + COLUMNS + " FROM audit ORDER BY id DESC");
                        var rows = query.executeQuery();
                        var file = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                    file.write(COLUMNS);
                    file.newLine();
                    while (rows.next()) writeRow(file, rows);
                }
                try {
                    // Publishing by rename means readers never see a half-written CSV where atomic
                    // moves work.
                    moved = Files.move(temp, csv, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException fallback) {
                    // The plain move covers file systems without atomic moves; it still runs only
                    // after the file is complete.
                    return Files.move(temp, csv);
                }
            } finally {
                // Removes the temp file when writing or moving failed; after a successful move the
                // file is gone and this does nothing.
                Files.deleteIfExists(temp);
            }
            return moved;
        });
    }

    private void writeRow(BufferedWriter file, ResultSet rows) throws SQLException, IOException {
        // Twelve matches the number of names in COLUMNS; changing one means changing the other.
        for (int column = 1; column <= 12; column++) {
            if (column > 1) file.write(',');
            var cell = rows.getString(column);
            // Columns 1 and 2 hold id and happened and are never prefixed. Any other cell gets a
            // leading apostrophe if its first non-space char is =, +, - or @, or if it starts with
            // CR, tab or LF and is not all whitespace; for example " =1+2" becomes "' =1+2".
            var leading = cell.stripLeading();
            // Preserve timestamps and identifiers while preventing spreadsheet formula execution.
            if (column > 2
                    && !leading.isEmpty()
                    && ("=+-@".indexOf(leading.charAt(0)) >= 0
                            || (cell.charAt(0) == '\r' || cell.charAt(0) == '\t' || cell.charAt(0) == '\n')))
                cell = "'" + cell;
            file.write('"');
            // Every cell is quoted and inner quotes are doubled, so a"b is written as "a""b";
            // newLine uses the platform line separator.
            file.write(cell.replace("\"", "\"\""));
            file.write('"');
        }
        file.newLine();
    }

    public static String clip(String value, int limit) {
        if (value.length() <= limit) return value;
        // Cuts one char earlier when the last kept char would be a high surrogate, so a pair is
        // never split: with limit 200 and a pair at indexes 199 and 200 the result has 199 chars.
        // limit must be at least 1 for values longer than it.
        int end = Character.isHighSurrogate(value.charAt(limit - 1)) ? limit - 1 : limit;
        return value.substring(0, end);
    }
}
