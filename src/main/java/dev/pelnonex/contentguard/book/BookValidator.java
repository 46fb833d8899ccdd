/*
 * Checks a book against fixed size limits: a title of at most 32 characters (null allowed), at
 * most 100 pages, 1024 characters per page and 32768 in total.
 */
package dev.pelnonex.contentguard.book;

import java.util.List;

final class BookValidator {
    static final int TITLE_LIMIT = 32;
    static final int PAGE_LIMIT = 1024;
    private static final int PAGES_LIMIT = 100;
    private static final int TOTAL_LIMIT = 32768;

    boolean valid(String title, List<String> pages) {
        if ((title != null && title.length() > TITLE_LIMIT) || pages.size() > PAGES_LIMIT) return false;
        int total = 0;
        for (String page : pages) {
            total += page.length();
            if (page.length() > PAGE_LIMIT || total > TOTAL_LIMIT) return false;
        }
        return true;
    }
}
