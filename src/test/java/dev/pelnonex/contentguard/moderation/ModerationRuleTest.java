/*
 * Checks that ModerationRule.read yields the actions of each severity and rejects bad values with
 * an IOException naming the rules.yml key. The read helper edits the bundled rules.yml by text
 * replacement, loads it through YamlConfiguration, and returns either the HIGH actions or the
 * error message.
 */
package dev.pelnonex.contentguard.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pelnonex.contentguard.filter.Severity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ModerationRuleTest {

    private static String read(String text, String replacement) throws Exception {
        String rules = new String(ModerationRuleTest.class.getResourceAsStream("/rules.yml").readAllBytes(),
                StandardCharsets.UTF_8);
        Path file = Files.createTempFile("rules", ".yml");
        Files.writeString(file, rules.replace(text, replacement));
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        try {
            // EnumSet.copyOf orders actions by enum declaration, so HIGH: [warn, BLOCK] prints as
            // [BLOCK, WARN]. That case also shows that lower-case action names are accepted.
            return EnumSet.copyOf(ModerationRule.read(yaml).actions(Severity.HIGH)).toString();
        } catch (IOException invalid) {
            return invalid.getMessage();
        }
    }

    @Test
    void actionsByLevelAndInvalidValuesNamingTheirKey() throws Exception {
        assertEquals("[BLOCK, WARN]", read("HIGH: [BLOCK, RECORD, WARN, NOTIFY]", "HIGH: [warn, BLOCK]"));
        assertEquals("rules.yml [levels.LOW] 包含无效动作", read("LOW: [REPLACE]", "LOW: [SHOUT]"));
        assertEquals("rules.yml [levels.MEDIUM] 需要动作列表", read("MEDIUM: [REPLACE, RECORD]", "MEDIUM: REPLACE"));
        assertEquals("rules.yml [notification.minimum] 需要违规等级", read("minimum: MEDIUM", "minimum: SEVERE"));
        // A lower-case level is accepted for minimum, and the HIGH actions stay the bundled ones.
        assertEquals("[BLOCK, RECORD, WARN, NOTIFY]", read("minimum: MEDIUM", "minimum: high"));
        assertEquals("rules.yml [mute-seconds] 需要 1–86400 的整数", read("mute-seconds: 300", "mute-seconds: 0"));
        assertEquals("rules.yml [email.operational] 需要布尔值", read("operational: true", "operational: 1"));
    }
}
