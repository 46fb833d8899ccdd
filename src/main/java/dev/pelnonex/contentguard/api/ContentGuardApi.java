/*
 * Declares the single entry point that turns an input string into a word-filter result.
 */
package dev.pelnonex.contentguard.api;

import dev.pelnonex.contentguard.filter.WordFilter;

public interface ContentGuardApi {
    WordFilter.Result inspect(String input);
}
