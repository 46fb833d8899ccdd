/*
 * Builds a WordFilter from three YAML files in one directory: words.yml supplies settings and
 * rules, blacklist.yml more rules, and whitelist.yml exceptions. Problems from file size down to a
 * single bad list entry are reported as an IOException naming the file and the offending key. edit
 * changes the rule list in words.yml, builds the filter from the edited configuration first, and
 * writes the file only after that succeeds, swapping it in through a temporary file.
 */
package dev.pelnonex.contentguard.filter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WordFileLoader {
    /**
     * Checked against the file size before any parsing.
     */
    private static final int MAX_FILE_BYTES = 4 * 1024 * 1024;
    private final Path directory;

    public WordFileLoader(Path directory) {
        this.directory = directory;
    }

    public WordFilter load() throws IOException {
        return load(read("words.yml"));
    }

    /**
     * Returns the filter built from the edited rules; nothing on disk changes if building it
     * fails.
     */
    public WordFilter edit(String rawWord, boolean add) throws IOException {
        YamlConfiguration words = read("words.yml");
        List<?> currentList = words.getList("rules");
        if (currentList == null) {
            throw invalid("words.yml", "rules", "需要词条列表");
        }
        List<Object> rules = new ArrayList<>(currentList);
        // Matches plain string entries and the word key of map entries, ignoring case; a removal
        // drops every matching entry, not just the first.
        boolean present = rules.removeIf(entry -> (entry instanceof Map<?, ?> map
                ? map.get("word") : entry) instanceof String value && value.equalsIgnoreCase(rawWord));
        // Adding a word already present or removing one that is absent is refused.
        if (present == add) {
            throw invalid("words.yml", "rules", add ? "词条已经存在" : "词条不存在");
        }
        if (add) {
            // New words are stored as plain strings, so they get the defaults readList gives
            // string entries.
            rules.add(rawWord);
        }
        words.set("rules", rules);
        // Loading before saving means an edit that would make the rules invalid, such as pushing
        // words.yml past 20000 entries, never reaches disk.
        WordFilter loaded = load(words);

        // Created in the same directory so the move can be atomic; after a successful move the
        // finally block finds nothing to delete.
        Path temp = Files.createTempFile(directory, "words-", ".yml.tmp");
        try {
            words.save(temp.toFile());
            Files.move(temp, directory.resolve("words.yml"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        return loaded;
    }

    private WordFilter load(YamlConfiguration words) throws IOException {
        YamlConfiguration blacklist = read("blacklist.yml");
        YamlConfiguration whitelist = read("whitelist.yml");

        String replacement = setting("words.yml", words, "settings.replacement", String.class);
        WordFilter.Options options;
        try {
            options = new WordFilter.Options(
                    setting("words.yml", words, "settings.strip-separators", Boolean.class),
                    setting("words.yml", words, "settings.fold-repetitions", Boolean.class),
                    setting("words.yml", words, "settings.max-input", Integer.class),
                    setting("words.yml", words, "settings.max-matches", Integer.class));
        } catch (IllegalArgumentException e) {
            // Range checks in the Options constructor surface as IllegalArgumentException and are
            // rewrapped with the file and key.
            throw invalid("words.yml", "settings", e.getMessage());
        }

        ArrayList<WordRule> rules = new ArrayList<>();
        ArrayList<WordRule> exceptions = new ArrayList<>();
        readList("words.yml", words, "rules", rules, replacement);
        readList("blacklist.yml", blacklist, "rules", rules, replacement);
        // Exceptions get an empty replacement because redaction only ever uses rules from the deny
        // lists.
        readList("whitelist.yml", whitelist, "words", exceptions, "");
        readList("whitelist.yml", whitelist, "ignored", exceptions, "");

        try {
            return new WordFilter(rules, exceptions, options);
        } catch (IllegalArgumentException e) {
            throw invalid("words.yml/blacklist.yml/whitelist.yml", "rules", e.getMessage());
        }
    }

    private YamlConfiguration read(String fileName) throws IOException {
        Path file = directory.resolve(fileName);
        try {
            // This size error is caught below and prefixed with the file name like any read or
            // parse error.
            if (Files.size(file) > MAX_FILE_BYTES) throw new IOException("配置不能超过 4 MiB");
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(file.toFile());
            return configuration;
        } catch (InvalidConfigurationException | IOException error) {
            throw new IOException(fileName + " 读取失败: " + error.getMessage(), error);
        }
    }

    private static void readList(String file, YamlConfiguration config, String key, ArrayList<WordRule> out, String fallback)
            throws IOException {
        List<?> values = config.getList(key);
        // The 20000 cap applies to each list on its own; WordFilter separately caps rules and
        // exceptions together.
        if (values == null || values.size() > 20_000) {
            throw invalid(file, key, "必须是列表，最多 20000 条");
        }
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            try {
                if (value instanceof String word) {
                    // A bare string becomes a CONTAINS rule in category OTHER with LOW severity
                    // and the list's fallback replacement.
                    out.add(new WordRule(word, WordRule.MatchMode.CONTAINS, "OTHER", Severity.LOW, fallback));
                    continue;
                }
                if (!(value instanceof Map<?, ?> map)) {
                    throw new IllegalArgumentException("必须是字符串或规则映射");
                }
                out.add(new WordRule(field(map, "word", ""),
                        parse("mode", field(map, "mode", "CONTAINS"), WordRule.MatchMode::valueOf),
                        field(map, "category", "OTHER"),
                        parse("severity", field(map, "severity", "LOW"), Severity::valueOf),
                        field(map, "replacement", fallback)));
            } catch (IllegalArgumentException e) {
                // Errors name the entry index, e.g. rules[3].
                throw invalid(file, key + "[" + i + "]", e.getMessage());
            }
        }
    }

    private static String field(Map<?, ?> map, String key, String fallback) {
        // Defaults apply only when the key is absent; a key present with a null or non-string
        // value is an error.
        Object value = !map.containsKey(key) ? fallback : map.get(key);
        if (value instanceof String text) return text;
        throw new IllegalArgumentException(key + " 必须是字符串");
    }

    private static <T> T parse(String field, String value, Function<String, T> parser) {
        try {
            // Upper-casing lets "exact" and "Exact" both select EXACT; unknown names are reported
            // with the field name.
            return parser.apply(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(field + " 不支持值 " + value, e);
        }
    }

    private static <T> T setting(String file, YamlConfiguration config, String path, Class<T> type) throws IOException {
        Object value = config.get(path);
        // isInstance is false for null, so a missing setting fails like a wrongly typed one;
        // nothing is converted, so a quoted number is rejected.
        if (!type.isInstance(value)) throw invalid(file, path, "需要类型 " + type.getSimpleName());
        return type.cast(value);
    }

    private static IOException invalid(String file, String path, String reason) {
        return new IOException(file + " [" + path + "] " + reason);
    }
}
