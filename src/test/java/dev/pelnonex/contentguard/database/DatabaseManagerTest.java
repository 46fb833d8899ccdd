/*
 * Writes two audit rows, shifts their timestamps back 31 and 29 days directly in SQLite while the
 * plugin is stopped, then starts again in the same folder and checks that only the row past the
 * 30-day retention is gone.
 */
package dev.pelnonex.contentguard.database;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.pelnonex.contentguard.Fixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class DatabaseManagerTest {

    @Test
    void rowsPastRetentionAreDeleted() throws Exception {
        Path folder = Files.createTempDirectory("icg");
        try (Fixture cg = new Fixture(folder)) {
            cg.run("join Alex", "chat Alex 傻逼 old", "chat Alex 傻逼 new");
            // Repeats stats until both rows are counted, so they are stored before the plugin
            // stops.
            cg.poll("icg stats", "LOCAL 2");
        }
        try (Connection sqlite = DriverManager.getConnection(
                "jdbc:sqlite:" + folder.resolve("plugins/ContentGuard/database/audit.sqlite"))) {
            // 86400000 ms is one day, so row 1 falls 31 days back, past the 30-day retention.
            sqlite.createStatement().executeUpdate("UPDATE audit SET happened = happened - 31 * 86400000 WHERE id = 1");
            sqlite.createStatement().executeUpdate("UPDATE audit SET happened = happened - 29 * 86400000 WHERE id = 2");
        }
        try (Fixture cg = new Fixture(folder)) {
            cg.run("icg logs").await("#2 Alex");
            // Row 2 at 29 days stays while row 1 is deleted at start.
            assertFalse(cg.output().contains("#1 Alex"));
        }
    }
}
