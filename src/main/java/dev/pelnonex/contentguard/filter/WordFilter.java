/*
 * Checks text against deny rules, minus whitelist exceptions, and returns the matches together
 * with a redacted copy. The constructor builds one Pass per enabled combination of separator
 * stripping and repetition folding, each with deny and allow engines over terms transformed the
 * same way as the text. filter normalizes the input once, derives each pass's view, marks where
 * exceptions apply, collects deny hits in original-string offsets, and merges overlapping hits in
 * redact. Input that is too long or yields too many matches produces a rejection instead of a
 * partial result.
 */
package dev.pelnonex.contentguard.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class WordFilter {
    /**
     * Caps candidate checks per scan in MatchEngine and also bounds max-input.
     */
    private static final int CANDIDATE_BUDGET = 32_768;

    public enum Limit { NONE, INPUT, MATCHES }
    public record Options(boolean stripSeparators, boolean foldRepetitions, int maxInput, int maxMatches) {
        public Options {
            if (maxInput < 1 || maxInput > CANDIDATE_BUDGET || maxMatches < 1 || maxMatches > 512) {
                throw new IllegalArgumentException("max-input 需要 1–32768，max-matches 需要 1–512");
            }
        }
    }
    public record Hit(WordRule rule, int start, int end) { }
    public record Result(String original, String normalized, String filtered, List<Hit> hits, Limit limit) {
        public boolean rejected() { return limit != Limit.NONE; }
    }

    private record Pass(boolean compact, boolean folded, MatchEngine deny, MatchEngine allow) { }

    private final TextNormalizer normalizer = new TextNormalizer();
    private final List<Pass> passes;
    private final List<WordRule> rules;
    private final Options options;

    public WordFilter(List<WordRule> rules, List<WordRule> exceptions, Options options) {
        if (rules.size() + exceptions.size() > 20_000) {
            throw new IllegalArgumentException("词库最多支持 20000 条规则");
        }
        // Identical rules are kept once, in first-seen order.
        this.rules = List.copyOf(new LinkedHashSet<>(rules));
        this.options = options;
        ArrayList<Pass> built = new ArrayList<>(4);
        // With both options on there are four passes: plain, compact, folded, and compact plus
        // folded.
        for (boolean compact : options.stripSeparators() ? new boolean[]{false, true} : new boolean[]{false}) {
            for (boolean folded : options.foldRepetitions() ? new boolean[]{false, true} : new boolean[]{false}) {
                built.add(new Pass(compact, folded,
                        engine(this.rules, compact, folded), engine(exceptions, compact, folded)));
            }
        }
        this.passes = List.copyOf(built);
    }

    public List<WordRule> rules() { return rules; }

    public Result filter(String text) {
        // Compared in UTF-16 chars, before any normalization work.
        if (text.length() > options.maxInput()) {
            return new Result(text, "", "", List.of(), Limit.INPUT);
        }
        TextNormalizer.View base = normalizer.normalize(text);
        if (base == null) {
            return new Result(text, "", "", List.of(), Limit.INPUT);
        }
        String normalized = base.text();
        LinkedHashSet<Hit> found = new LinkedHashSet<>();
        for (Pass pass : passes) {
            TextNormalizer.View scanned = pass.compact() || pass.folded()
                    ? normalizer.variant(base, pass.compact(), pass.folded()) : base;
            int[] allowed = allowedRanges(text.length(), pass, scanned);
            if (allowed == null || !pass.deny().scan(scanned, pass.folded(), CANDIDATE_BUDGET, match -> {
                // allowed[start] is the furthest end of any exception starting at or before start,
                // so a hit is dropped only when one exception covers it entirely.
                if (allowed[match.start()] < match.end()) {
                    found.add(new Hit(match.rule(), match.start(), match.end()));
                }
                // Once the set exceeds maxMatches the scan stops and the input is rejected; the
                // same hit found by another pass does not grow the set.
                return found.size() <= options.maxMatches();
            })) {
                return new Result(text, normalized, "", List.of(), Limit.MATCHES);
            }
        }
        // Sorted by start, longer hits first at equal starts; on a severity tie redact keeps the
        // hit that comes first in this order.
        List<Hit> hits = found.stream().sorted(Comparator.comparingInt(Hit::start)
                .thenComparing(Comparator.comparingInt(Hit::end).reversed())).toList();
        return new Result(text, normalized, redact(text, hits), hits, Limit.NONE);
    }

    private int[] allowedRanges(int inputLength, Pass pass, TextNormalizer.View scanned) {
        // Indexed by original char offset, which is what match starts hold.
        int[] allowed = new int[inputLength];
        int[] exceptionMatches = {0};
        if (!pass.allow().scan(scanned, pass.folded(), CANDIDATE_BUDGET, match -> {
            // Example: an exception over [2, 6) sets allowed[2] = 6, and the prefix maximum below
            // carries 6 to later indexes until a larger end appears, so a hit [3, 5) is suppressed
            // and [3, 7) is not.
            allowed[match.start()] = Math.max(allowed[match.start()], match.end());
            // Too many exception matches also rejects the input, signalled by returning null.
            return ++exceptionMatches[0] <= options.maxMatches();
        })) {
            return null;
        }
        for (int i = 1; i < allowed.length; i++) {
            allowed[i] = Math.max(allowed[i], allowed[i - 1]);
        }
        return allowed;
    }

    private MatchEngine engine(List<WordRule> source, boolean compact, boolean folded) {
        return new MatchEngine(source.stream().map(rule -> {
            // WordRule caps words at 128 chars, so no cluster can exceed normalize's limit and the
            // term is never null.
            TextNormalizer.View term = normalizer.normalize(rule.word());
            return new MatchEngine.Pattern(rule, compact || folded
                    ? normalizer.variant(term, compact, folded) : term);
        }).toList());
    }

    private String redact(String text, List<Hit> hits) {
        if (hits.isEmpty()) return text;
        StringBuilder result = new StringBuilder(text.length());
        int cursor = 0;
        for (int i = 0; i < hits.size(); ) {
            Hit first = hits.get(i++);
            Hit best = first;
            int segmentEnd = first.end();
            // A hit starting before the running segment end joins the segment, so chains merge:
            // [0,4), [3,8) and [7,9) form one segment [0,9).
            while (i < hits.size() && hits.get(i).start() < segmentEnd) {
                Hit next = hits.get(i++);
                segmentEnd = Math.max(segmentEnd, next.end());
                // Only a strictly higher severity replaces best.
                if (next.rule().severity().compareTo(best.rule().severity()) > 0) best = next;
            }
            // The whole segment gets one replacement; text between segments is copied unchanged.
            result.append(text, cursor, first.start()).append(best.rule().replacement());
            cursor = segmentEnd;
        }
        return result.append(text, cursor, text.length()).toString();
    }

}
