package dev.pelnonex.contentguard.ai;

import dev.pelnonex.contentguard.filter.Severity;

/** One verdict of the AI reviewer. */
public record AIReview(boolean safe, Severity level, String category, Suggestion suggestion, String reason) {
    public enum Suggestion { ALLOW, WARN, BLOCK }
}
