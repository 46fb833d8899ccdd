/*
 * Starts the plugin through Fixture and checks the whole lifecycle: the default files are written,
 * console commands answer, the ContentGuardApi service masks text, chat is masked and stop
 * disables the plugin. A second case shows that an out-of-range config value leaves the plugin
 * disabled at start.
 */
package dev.pelnonex.contentguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelnonex.contentguard.api.ContentGuardApi;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ContentGuardPluginTest {

    @Test
    void startsWithDefaultFilesServesTheApiAndStops() throws Exception {
        try (Fixture cg = new Fixture()) {
            assertTrue(cg.plugin.isEnabled());
            // All seven files are expected to be written into the empty data folder on first
            // enable.
            for (String file : new String[] {"config.yml", "words.yml", "whitelist.yml", "blacklist.yml", "ai.yml",
                    "smtp.yml", "rules.yml"}) {
                assertTrue(Files.exists(cg.data.resolve(file)), file);
            }
            cg.run("icg info").await("[CONSOLE] core=");
            // await searches again from the mark of the last run, so this looks at the first
            // console line of the info output.
            assertTrue(cg.await("[CONSOLE]").contains("adapter=BukkitSchedulerAdapter"));
            cg.run("icg stats").await("暂无记录。");
            cg.run("icg status").await("database=READY");
            assertTrue(Files.exists(cg.data.resolve("database/audit.sqlite")));
            ContentGuardApi api = cg.server.getServicesManager().load(ContentGuardApi.class);
            // Only the matched word is replaced with three stars; the rest of the text stays.
            assertEquals("*** you", api.inspect("fuck you").filtered());
            cg.run("join Steve", "chat Steve fuck").await("[Steve] <Steve> ***");
            cg.run("stop").await("ICG_LIFECYCLE scheduler=closed");
            assertFalse(cg.plugin.isEnabled());
        }
    }

    @Test
    void anInvalidConfigurationLeavesThePluginDisabled() throws Exception {
        // Fixture turns retention-days 30 into 0, below the allowed minimum, so enabling fails.
        try (Fixture cg = new Fixture("config.yml", "retention-days: 30", "retention-days: 0")) {
            assertFalse(cg.plugin.isEnabled());
            cg.await("SEVERE 审核模块加载失败，正在停用插件: java.io.IOException: config.yml [database.retention-days]");
            // With the plugin disabled, the server only logs the command as issued.
            cg.run("icg info").await("[Server] CONSOLE issued /icg info");
        }
    }
}
