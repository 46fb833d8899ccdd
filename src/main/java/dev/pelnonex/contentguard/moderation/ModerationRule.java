/*
 * Immutable moderation settings: the actions to take for each Severity, plus mute length,
 * notification, operational mail and repeat-alert settings. read builds one from YAML and
 * validates every key. It throws an IOException naming the key at the first bad value.
 */
package dev.pelnonex.contentguard.moderation;

import dev.pelnonex.contentguard.filter.Severity;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public record ModerationRule(
        Map<Severity, Set<ModerationRule.Action>> byLevel,
        Duration muteFor,
        boolean notifyEnabled,
        Severity notifyMinimum,
        Duration notifyCooldown,
        boolean operationalEmail,
        int repeatedViolations,
        Duration repeatedWindow) {
    public enum Action { REPLACE, BLOCK, RECORD, WARN, NOTIFY, EMAIL, MUTE, KICK }

    /**
     * read fills every Severity, so for rules built by read this is never null.
     */
    public Set<Action> actions(Severity level) {
        return byLevel.get(level);
    }

    public static ModerationRule read(YamlConfiguration yaml) throws IOException {
        EnumMap<Severity, Set<Action>> levels = new EnumMap<>(Severity.class);
        for (Severity level : Severity.values()) {
            String key = "levels." + level.name();
            List<?> values = yaml.getList(key);
            // A list longer than the number of actions is refused. An empty list is allowed and
            // means no action, and duplicates collapse in the EnumSet.
            if (values == null || values.size() > Action.values().length) {
                throw invalid(key, "需要动作列表");
            }
            EnumSet<Action> actions = EnumSet.noneOf(Action.class);
            for (Object value : values) {
                try {
                    // Matching is case-insensitive, so "block" matches BLOCK; a null or non-string
                    // entry is reported as an invalid action.
                    actions.add(Action.valueOf(((String) value).toUpperCase(Locale.ROOT)));
                } catch (NullPointerException | IllegalArgumentException | ClassCastException problem) {
                    throw invalid(key, "包含无效动作");
                }
            }
            levels.put(level, Set.copyOf(actions));
        }
        Severity threshold;
        try {
            // A missing key yields no valid name and is reported like a bad one.
            threshold = Severity.valueOf(yaml.getString("notification.minimum", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException problem) {
            throw invalid("notification.minimum", "需要违规等级");
        }
        // The allowed ranges are mute 1–86,400 s, notification cooldown 1–3,600 s and repeat count
        // 0–1,000, where 0 disables repeat alerts.
        return new ModerationRule(Map.copyOf(levels),
                Duration.ofSeconds(integer(yaml, "mute-seconds", 1, 86_400)),
                bool(yaml, "notification.enabled"), threshold,
                Duration.ofSeconds(integer(yaml, "notification.cooldown-seconds", 1, 3_600)),
                bool(yaml, "email.operational"),
                integer(yaml, "email.repeat-count", 0, 1_000),
                Duration.ofSeconds(integer(yaml, "email.repeat-window-seconds", 1, 86_400)));
    }

    private static int integer(YamlConfiguration yaml, String key, int min, int max) throws IOException {
        int value = yaml.getInt(key);
        // isInt is checked because getInt alone returns a default for missing or non-integer
        // values.
        if (!yaml.isInt(key) || value < min || value > max) {
            throw invalid(key, "需要 " + min + "–" + max + " 的整数");
        }
        return value;
    }

    private static boolean bool(YamlConfiguration yaml, String key) throws IOException {
        if (!yaml.isBoolean(key)) {
            throw invalid(key, "需要布尔值");
        }
        return yaml.getBoolean(key);
    }

    /**
     * The exception is returned rather than thrown, so callers write throw invalid(...), which the
     * compiler treats as ending the path.
     */
    private static IOException invalid(String key, String reason) {
        return new IOException("rules.yml [" + key + "] " + reason);
    }
}
