/*
 * Holds one rule or exception, with its match mode, category, severity and replacement, and
 * refuses to build one that breaks the limits.
 */
package dev.pelnonex.contentguard.filter;

import java.util.Objects;

public record WordRule(String word, MatchMode mode, String category, Severity severity, String replacement) {
    public enum MatchMode { CONTAINS, EXACT }

    public WordRule {
        Objects.requireNonNull(word, "word"); Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(severity, "severity"); Objects.requireNonNull(category, "category");
        Objects.requireNonNull(replacement, "replacement");
        // Lengths are in UTF-16 chars; the replacement may be empty, and control characters are
        // refused in word and replacement but not in category.
        if (word.isBlank() || word.length() > 128 || category.isBlank() || category.length() > 48
                || replacement.length() > 64 || word.codePoints().anyMatch(Character::isISOControl)
                || replacement.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("word 需要 1–128 字符，category 需要 1–48 字符，replacement 最多 64 字符，且不得包含控制字符");
        }
    }
}
