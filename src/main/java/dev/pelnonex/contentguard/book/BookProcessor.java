/*
 * Filters a book's title and each page separately, stopping with a limited result as soon as a
 * part is rejected, exceeds its length limit, or the hit count passes 512. Hits are shifted into
 * one text of title and pages joined by newlines, and on success the filtered parts are written
 * back into the given meta.
 */
package dev.pelnonex.contentguard.book;

import dev.pelnonex.contentguard.filter.WordFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.BookMeta;

final class BookProcessor {
    record Result(BookMeta meta, WordFilter.Result text) {}
    private final BookValidator validator = new BookValidator();
    Result filter(BookMeta book, WordFilter words) {
        String title = book.getTitle(); List<String> pages = book.getPages();
        // Raw input over the validator's limits is reported as an input limit, with only the title
        // as the original text.
        if (!validator.valid(title, pages)) return limited(Objects.toString(title, ""), WordFilter.Limit.INPUT);
        String original = Objects.toString(title, "") + "\n" + String.join("\n", pages);
        ArrayList<WordFilter.Hit> hits = new ArrayList<>();
        WordFilter.Result titleResult = title == null ? null : words.filter(title);
        if (titleResult != null) { if (titleResult.rejected() || titleResult.filtered().length() > BookValidator.TITLE_LIMIT) return limited(original, titleResult.rejected()?titleResult.limit():WordFilter.Limit.INPUT); hits.addAll(titleResult.hits()); }
        ArrayList<String> filteredPages = new ArrayList<>(pages.size());
        // With title "abc" the first page starts at 4, so a page hit at 2..5 becomes 6..9, and a
        // 10-character page moves the next start to 15.
        int offset = Objects.toString(title, "").length()+1;
        for (String page : pages) { WordFilter.Result pageResult = words.filter(page); if (pageResult.rejected() || pageResult.filtered().length() > BookValidator.PAGE_LIMIT) return limited(original, pageResult.rejected()?pageResult.limit():WordFilter.Limit.INPUT); filteredPages.add(pageResult.filtered()); for (WordFilter.Hit hit : pageResult.hits()) hits.add(new WordFilter.Hit(hit.rule(), offset+hit.start(), offset+hit.end())); if (hits.size() > 512) return limited(original, WordFilter.Limit.MATCHES); offset += page.length()+1; }
        String filteredTitle = titleResult == null ? null : titleResult.filtered();
        // Replacements can lengthen pages, so the page count, per-page and total limits are
        // checked again.
        if (!validator.valid(filteredTitle, filteredPages)) return limited(original, WordFilter.Limit.INPUT);
        if (filteredTitle != null && !filteredTitle.equals(title) && !book.setTitle(filteredTitle)) return limited(original, WordFilter.Limit.INPUT);
        if (!pages.equals(filteredPages)) book.setPages(filteredPages);
        String filtered = Objects.toString(filteredTitle, "") + "\n" + String.join("\n", filteredPages);
        return new Result(book, new WordFilter.Result(original, "", filtered, List.copyOf(hits), WordFilter.Limit.NONE));
    }
    /**
     * A limited result carries no meta, an empty filtered text and no hits.
     */
    private Result limited(String original, WordFilter.Limit limit) { return new Result(null, new WordFilter.Result(original, "", "", List.of(), limit)); }
}
