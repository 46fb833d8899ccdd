/*
 * Adds a LOW word and a CRITICAL word to words.yml, then checks each level's actions on chat: LOW
 * and MEDIUM mask, HIGH blocks with a warning, CRITICAL mutes and later kicks once rules.yml
 * changes. A bypass holder's words pass unmasked.
 */
package dev.pelnonex.contentguard.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.pelnonex.contentguard.Fixture;

import org.junit.jupiter.api.Test;

class ChatListenerTest {

    @Test
    void eachLevelTakesItsActions() throws Exception {
        // The CRITICAL action list is cut to BLOCK and MUTE so the mute can be seen alone.
        try (Fixture cg = new Fixture("words.yml", "rules:\n",
                "rules:\n  - {word: spam, severity: LOW}\n  - {word: evil, severity: CRITICAL}\n", "rules.yml",
                "CRITICAL: [BLOCK, RECORD, WARN, NOTIFY, EMAIL, MUTE]", "CRITICAL: [BLOCK, MUTE]")) {
            cg.run("join Alex", "join Bob pelnonex.contentguard.bypass", "join Carl");
            cg.run("chat Alex buy spam").await("[Bob] <Alex> buy ***");
            cg.run("chat Alex 你这个傻逼", "icg info").await("[Alex] 青松守护：请遵守本服内容规范。");
            assertFalse(cg.output().contains("<Alex> 你"));
            cg.run("chat Alex fuck", "icg logs").await("Alex CHAT LOCAL MEDIUM REPLACE");
            cg.run("chat Bob fuck").await("[Alex] <Bob> fuck");
            // After the mute, Alex's next clean line is refused too.
            cg.run("chat Alex evil", "icg info", "chat Alex hello").await("[Alex] 青松守护：你暂时无法发言。");
            assertFalse(cg.output().contains("<Alex> hello"));
            cg.edit("rules.yml", "CRITICAL: [BLOCK, MUTE]", "CRITICAL: [BLOCK, KICK]");
            cg.run("icg reload").await("配置已重载");
            cg.run("chat Carl evil").await("[Carl] kicked: 请遵守本服内容规范。");
            // The kick takes Carl offline, so the console can no longer find him.
            cg.run("chat Carl hi").await("No player Carl is online");
        }
    }
}
