/*
 * Tests WordFilter against small rule lists built in memory. The cases cover separators, repeated
 * letters, exception words, exact matching, overlapping rules of different severity, and the
 * length and match limits.
 */
package dev.pelnonex.contentguard.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pelnonex.contentguard.filter.WordRule.MatchMode;

import java.util.List;

import org.junit.jupiter.api.Test;

class WordFilterTest {
    /**
     * With these options the tests show 40 characters passing and 41 rejected as INPUT, and four
     * matches rejected as MATCHES.
     */
    private static final WordFilter.Options OPTIONS = new WordFilter.Options(true, true, 40, 3);

    private static WordRule rule(String word, MatchMode mode, Severity severity, String replacement) {
        return new WordRule(word, mode, "TEST", severity, replacement);
    }

    private static String filtered(List<WordRule> rules, List<WordRule> exceptions, String text) {
        WordFilter.Result result = new WordFilter(rules, exceptions, OPTIONS).filter(text);
        return result.rejected() ? result.limit().name() : result.filtered();
    }

    @Test
    void separatorsRepetitionsAndExceptions() {
        List<WordRule> rules = List.of(rule("fuck", MatchMode.CONTAINS, Severity.LOW, "*"),
                rule("good", MatchMode.CONTAINS, Severity.LOW, "*"), rule("ass", MatchMode.CONTAINS, Severity.LOW, "*"));
        List<WordRule> exceptions = List.of(rule("class", MatchMode.CONTAINS, Severity.LOW, ""));
        // Dots, a space and a hyphen between the letters still match fuck, and the whole span
        // becomes one asterisk.
        assertEquals("a * b", filtered(rules, exceptions, "a f.u c-k b"));
        assertEquals("*!", filtered(rules, exceptions, "fuuuuuck!"));
        // goood matches good despite its extra o, while god, with one letter fewer, is left alone.
        assertEquals("god *", filtered(rules, exceptions, "god goood"));
        // The ass inside classic lies within the exception word class and is kept; the standalone
        // ass is replaced.
        assertEquals("classic *", filtered(rules, exceptions, "classic ass"));
    }

    @Test
    void exactModeAndTheHigherSeverityWin() {
        List<WordRule> rules = List.of(rule("hi", MatchMode.EXACT, Severity.LOW, "*"),
                rule("abc", MatchMode.CONTAINS, Severity.LOW, "L"), rule("bcd", MatchMode.CONTAINS, Severity.HIGH, "H"));
        assertEquals("*", filtered(rules, List.of(), "Hi"));
        assertEquals("hi there", filtered(rules, List.of(), "hi there"));
        // EXACT matched Hi only as the whole text. In xabcdx the LOW abc and HIGH bcd overlap, and
        // xHx shows the whole abcd span took the HIGH replacement.
        assertEquals("xHx", filtered(rules, List.of(), "xabcdx"));
    }

    @Test
    void inputAndMatchLimitsRejectTheText() {
        List<WordRule> rules = List.of(rule("x", MatchMode.CONTAINS, Severity.LOW, "*"));
        assertEquals("INPUT", filtered(rules, List.of(), "y".repeat(41)));
        assertEquals("MATCHES", filtered(rules, List.of(), "x x x x"));
        assertEquals("y".repeat(40), filtered(rules, List.of(), "y".repeat(40)));
    }
}
