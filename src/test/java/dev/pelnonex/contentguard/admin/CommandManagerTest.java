/*
 * Drives the /icg admin commands as players and console with different permissions. It covers help
 * and tab completion limited by permission, adding and removing words in words.yml, reloads that
 * succeed or fail, per-player logs, log detail and export.
 */
package dev.pelnonex.contentguard.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelnonex.contentguard.Fixture;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandManagerTest {

    @Test
    void adminSubcommandsAnswer() throws Exception {
        try (Fixture cg = new Fixture()) {
            // Tess has only the test permission, Ada the admin permission, and Alex none.
            cg.run("join Tess pelnonex.contentguard.test", "join Ada pelnonex.contentguard.admin", "join Alex");
            cg.run("cmd Tess /icg help").await("[Tess] /icg help | test");
            cg.run("cmd Tess /icg reload").await("[Tess] 你没有权限执行此操作。");
            // Completions list only the subcommands Tess may run, and the ai branch is empty for
            // her.
            cg.run("tab Tess /icg ").await("[Tess] completions [help, test]");
            cg.run("tab Ada /icg ai t").await("[Ada] completions [test]");
            cg.run("tab Tess /icg ai ").await("[Tess] completions []");
            String status = cg.run("icg status").await("[CONSOLE] AI mode=OFF");
            assertTrue(status.contains("· SMTP enabled=false server=localhost:587") && status.contains("· database="));
            // Both listed words are counted as hits and each is masked.
            cg.run("cmd Tess /icg test fuck 傻逼").await("[Tess] 命中 2 处，结果 *** ***");

            cg.run("icg add 坏词").await("已添加敏感词");
            assertTrue(Files.readString(cg.data.resolve("words.yml")).contains("坏词"));
            cg.run("chat Alex 有坏词").await("[Alex] <Alex> 有***");
            // With the added word the list holds three entries, all on one page, so page 2 at the
            // next step is out of range.
            cg.run("icg words").await("词库共 3 条，第 1/1 页");
            cg.run("icg words 2").await("页码范围 1–1");
            cg.run("icg remove 坏词").await("已删除敏感词");
            cg.run("chat Alex 有坏词").await("[Alex] <Alex> 有坏词");

            cg.edit("words.yml", "replacement: '***'", "replacement: '#'");
            cg.run("icg reload").await("配置已重载");
            cg.edit("config.yml", "retention-days: 30", "retention-days: x");
            // The reload is refused with the key and the allowed range. The next step shows that
            // the "#" replacement from the earlier reload stays in force.
            cg.run("icg reload").await("操作失败 config.yml [database.retention-days] 需要 1–3650 的整数");
            cg.run("icg test fuck").await("结果 #");

            cg.run("join Bob", "chat Bob 傻逼", "chat Alex =1+1 傻逼", "icg player Alex", "icg stats").await("ADMIN 4");
            String row = cg.await("Alex CHAT LOCAL HIGH BLOCK");
            // icg player Alex lists only Alex's rows, so Bob's blocked chat must not show.
            assertFalse(cg.output().contains("Bob CHAT"));
            // Cuts the record id from between '#' and " Alex" in the log row.
            cg.run("icg logs " + row.substring(row.indexOf('#') + 1, row.indexOf(" Alex"))).await("原文 =1+1 傻逼");
            String file = cg.run("icg export").await("已导出 logs/").split(" ")[2];
            // The exported text begins with an apostrophe and sits inside quotes, so the cell no
            // longer starts with =.
            assertTrue(Files.readString(cg.data.resolve(file)).contains("\"'=1+1 傻逼\""));
        }
    }
}
