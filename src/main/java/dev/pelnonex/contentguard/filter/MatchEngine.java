/*
 * Finds every occurrence of many normalized terms in one pass over a normalized text, using a trie
 * with failure links that the constructor builds once. scan steps through the text's code points,
 * uses transition to reach the deepest node matching the current suffix, and walks the output
 * chain to report each term ending there. Positions are mapped back through the view's starts and
 * ends arrays, so matches carry offsets into the original string.
 */
package dev.pelnonex.contentguard.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class MatchEngine {
    record Pattern(WordRule rule, TextNormalizer.View term) { }
    record Match(WordRule rule, int start, int end) { }

    private final Node root = new Node();

    MatchEngine(List<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            Node node = root;
            for (int cp : pattern.term().codePoints()) {
                // Terms sharing a prefix share nodes; an empty term ends at the root and is
                // dropped.
                node = node.next.computeIfAbsent(cp, ignored -> new Node());
            }
            if (node != root) {
                node.patterns.add(pattern);
            }
        }

        // Breadth-first order means a node's failure target, which is always shallower, is final
        // before its children read it.
        ArrayDeque<Node> queue = new ArrayDeque<>();
        root.next.values().forEach(child -> {
            child.failure = root;
            queue.add(child);
        });
        while (!queue.isEmpty()) {
            Node parent = queue.removeFirst();
            for (var entry : parent.next.entrySet()) {
                Node child = entry.getValue();
                child.failure = transition(parent.failure, entry.getKey());
                // output skips failure targets that end no term and points at the nearest suffix
                // node that does, so scan's inner loop visits only the current node and nodes with
                // patterns.
                child.output = child.failure.patterns.isEmpty() ? child.failure.output : child.failure;
                queue.add(child);
            }
        }
    }

    boolean scan(TextNormalizer.View text, boolean repeatedText, int budget, Predicate<Match> consumer) {
        Node node = root;
        for (int i = 0; i < text.codePoints().length; i++) {
            node = transition(node, text.codePoints()[i]);
            for (Node current = node; current != null; current = current.output) {
                for (Pattern pattern : current.patterns) {
                    // Every candidate costs one unit of budget, including ones skipped below;
                    // running out aborts with false, as does the consumer returning false.
                    if (--budget < 0) return false;
                    // Example: a 3-code-point term ending at i = 7 starts at 5.
                    int start = i + 1 - pattern.term().codePoints().length;
                    // EXACT rules count only when the term covers the whole scanned view.
                    if (pattern.rule().mode() == WordRule.MatchMode.EXACT
                            && (start != 0 || i + 1 != text.codePoints().length)) continue;
                    // In folded text each entry stands for a run, and the text's runs must be at
                    // least as long as the term's, so a term folded from "oo" (count 2) does not
                    // match a single "o".
                    if (repeatedText && !fitsRepetitions(pattern.term(), text, start)) continue;
                    if (!consumer.test(new Match(pattern.rule(), text.starts()[start], text.ends()[i]))) return false;
                }
            }
        }
        return true;
    }

    private boolean fitsRepetitions(TextNormalizer.View term, TextNormalizer.View text, int start) {
        for (int i = 0; i < term.repetitions().length; i++) {
            if (text.repetitions()[start + i] < term.repetitions()[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back along failure links until some node has an edge for the code point; with none,
     * scanning restarts at the root.
     */
    private Node transition(Node node, int codePoint) {
        Node next = node.next.get(codePoint);
        while (next == null && node != root) {
            node = node.failure;
            next = node.next.get(codePoint);
        }
        return next == null ? root : next;
    }

    private static final class Node {
        private final Map<Integer, Node> next = new HashMap<>();
        private final List<Pattern> patterns = new ArrayList<>();
        private Node failure;
        private Node output;
    }
}
