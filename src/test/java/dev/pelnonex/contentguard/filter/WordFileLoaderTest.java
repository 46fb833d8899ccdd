/*
 * Checks that WordFileLoader reports a bad value as an IOException naming the file and key. Each
 * case copies the three bundled YAML files into a temporary folder, breaks one by text
 * replacement, and compares the message of the failed load word for word. The last case runs edit
 * on the files the previous case left behind.
 */
package dev.pelnonex.contentguard.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordFileLoaderTest {
    @TempDir
    Path folder;

    /**
     * String.replace changes every occurrence of text. If text is absent, the file is copied
     * unchanged, and a load that then succeeds fails the test through assertThrows.
     */
    private String failure(String file, String text, String replacement) throws IOException {
        for (String name : new String[] {"words.yml", "blacklist.yml", "whitelist.yml"}) {
            String content = new String(getClass().getResourceAsStream("/" + name).readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(folder.resolve(name), name.equals(file) ? content.replace(text, replacement) : content);
        }
        return assertThrows(IOException.class, () -> new WordFileLoader(folder).load()).getMessage();
    }

    @Test
    void anInvalidValueNamesItsFileAndKey() throws IOException {
        assertEquals("words.yml [rules[0]] severity 不支持值 HUGE", failure("words.yml", "severity: HIGH", "severity: HUGE"));
        assertEquals("words.yml [settings.max-input] 需要类型 Integer", failure("words.yml", "max-input: 4096", "max-input: x"));
        // Only max-matches is broken here, yet the message states the ranges of both settings.
        assertEquals("words.yml [settings] max-input 需要 1–32768，max-matches 需要 1–512",
                failure("words.yml", "max-matches: 64", "max-matches: 0"));
        assertEquals("blacklist.yml [rules] 必须是列表，最多 20000 条", failure("blacklist.yml", "rules: []", "rules: 5"));
        assertEquals("whitelist.yml [ignored[0]] 必须是字符串或规则映射", failure("whitelist.yml", "ignored: []", "ignored: [1]"));
        assertEquals("words.yml [rules] 词条已经存在",
                assertThrows(IOException.class, () -> new WordFileLoader(folder).edit("FUCK", true)).getMessage());
    }
}
