package dev.pelnonex.contentguard.database;

import java.sql.Connection;
import java.sql.SQLException;

/** Applies monotonic SQLite schema migrations using SQLite's built-in user_version. */
final class MigrationManager {
    void migrate(Connection connection) throws SQLException {
        try (var statement = connection.createStatement()) {
            // foreign_keys must be on for each connection, or deleting audit rows would leave
            // their word_hits behind instead of cascading.
            statement.execute("PRAGMA busy_timeout=2500");
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            int version;
            try (var rows = statement.executeQuery("PRAGMA user_version")) {
                // No row is treated as version 0.
                version = rows.next() ? rows.getInt(1) : 0;
            }
            if (version > 1) throw new SQLException("Unsupported SQLite schema version " + version);
            if (version == 1) return;

            connection.setAutoCommit(false);
            try {
                statement.executeUpdate("""
                                CREATE TABLE audit (
                                    id INTEGER PRIMARY KEY, happened INTEGER NOT NULL, actor_id TEXT NOT NULL,
                                    actor TEXT NOT NULL, channel TEXT NOT NULL, kind TEXT NOT NULL, level TEXT NOT NULL,
                                    category TEXT NOT NULL, original TEXT NOT NULL, filtered TEXT NOT NULL,
                                    reasoning TEXT NOT NULL, action TEXT NOT NULL
                                )
                                """);
                statement.executeUpdate("""
                                CREATE TABLE word_hits (
                                    id INTEGER PRIMARY KEY, audit_id INTEGER NOT NULL REFERENCES audit(id) ON DELETE CASCADE,
                                    word TEXT NOT NULL, level TEXT NOT NULL, category TEXT NOT NULL,
                                    start_offset INTEGER NOT NULL, end_offset INTEGER NOT NULL
                                )
                                """);
                // Serves the case-insensitive actor lookup ordered by id; audit_retention serves
                // the age-based cleanup delete.
                statement.executeUpdate("CREATE INDEX player_history ON audit(actor COLLATE NOCASE, id)");
                statement.executeUpdate("CREATE INDEX audit_retention ON audit(happened)");
                statement.executeUpdate("CREATE INDEX audit_kind ON audit(kind)");
                statement.executeUpdate("CREATE INDEX hit_audit ON word_hits(audit_id)");
                // Set before commit, so the version is recorded only together with the new tables.
                statement.execute("PRAGMA user_version=1");
                connection.commit();
            } catch (SQLException failure) {
                // A failed step rolls back every earlier one, leaving version 0 so the next start
                // tries again.
                connection.rollback();
                throw failure;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }
}
