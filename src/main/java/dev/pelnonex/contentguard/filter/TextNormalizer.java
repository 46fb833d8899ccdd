/*
 * Turns raw text into parallel arrays of code points, each tied to the span of original UTF-16
 * offsets it came from, so matching can run on cleaned text while results still point into the
 * input. normalize produces the base form cluster by cluster, and variant derives compact or
 * folded forms from that base. Builder grows the four arrays together and trims them into a View.
 */
package dev.pelnonex.contentguard.filter;

import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

final class TextNormalizer {

    /**
     * All four arrays share one length; starts and ends are char offsets into the original string,
     * and repetitions counts how many equal code points a folded entry stands for.
     */
    record View(int[] codePoints, int[] starts, int[] ends, int[] repetitions) {
        String text() {
            return new String(codePoints, 0, codePoints.length);
        }
    }

    View normalize(String original) {
        Builder out = new Builder(original.length());
        BreakIterator grapheme = BreakIterator.getCharacterInstance(Locale.ROOT);
        grapheme.setText(original);
        int from = grapheme.first();
        for (int to = grapheme.next(); to != BreakIterator.DONE; from = to, to = grapheme.next()) {
            // A single cluster over 128 chars rejects the whole input; callers treat null as an
            // input rejection.
            if (to - from > 128) return null;
            // Normalizing per cluster keeps offsets exact: every code point it yields, such as
            // both letters from a ligature, gets that cluster's whole span.
            String text = Normalizer.normalize(original.substring(from, to), Normalizer.Form.NFKC)
                    .toLowerCase(Locale.ROOT);
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                out.add(cp, from, to);
                i += Character.charCount(cp);
            }
        }
        return out.view();
    }

    View variant(View source, boolean removeSeparators, boolean collapseRepetitions) {
        Builder out = new Builder(source.codePoints().length);
        for (int i = 0; i < source.codePoints().length; i++) {
            int cp = source.codePoints()[i];
            // Spaces and punctuation are dropped, but combining marks are kept so accents stay
            // with their letters.
            if (removeSeparators && !Character.isLetterOrDigit(cp) && !isMark(cp)) continue;
            // Compares with the last kept code point, so with both options "a-a" becomes one "a"
            // with count 2 whose span covers all three chars.
            if (collapseRepetitions && out.size > 0 && out.codePoints[out.size - 1] == cp) {
                out.repetitions[out.size - 1]++;
                out.ends[out.size - 1] = source.ends()[i];
            } else {
                out.add(cp, source.starts()[i], source.ends()[i]);
            }
        }
        return out.view();
    }

    private boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    private static final class Builder {
        private int[] codePoints;
        private int[] starts;
        private int[] ends;
        private int[] repetitions;
        private int size;

        private Builder(int expected) {
            // A floor of 4 keeps the doubling in add from ever yielding a zero capacity.
            int capacity = Math.max(4, expected);
            codePoints = new int[capacity];
            starts = new int[capacity];
            ends = new int[capacity];
            repetitions = new int[capacity];
        }

        private void add(int codePoint, int start, int end) {
            if (size == codePoints.length) {
                int capacity = size * 2;
                codePoints = Arrays.copyOf(codePoints, capacity);
                starts = Arrays.copyOf(starts, capacity);
                ends = Arrays.copyOf(ends, capacity);
                repetitions = Arrays.copyOf(repetitions, capacity);
            }
            codePoints[size] = codePoint;
            starts[size] = start;
            ends[size] = end;
            // A fresh entry stands for one occurrence; variant raises the count while folding.
            repetitions[size] = 1;
            size++;
        }

        private View view() {
            return new View(Arrays.copyOf(codePoints, size), Arrays.copyOf(starts, size),
                    Arrays.copyOf(ends, size), Arrays.copyOf(repetitions, size));
        }
    }
}
